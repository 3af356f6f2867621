/*
 * Captures a handwritten signature and a signer name for an order's pickup or delivery leave
 * field. Touches on the signature frame add LineView children: a press and a release each add a
 * point, and each move adds a segment from the previous point. Stroke width comes from a seek bar
 * clamped to 1 to 10. save checks the name, renders the frame to a PNG plus a Base64 text file
 * under "signatures" on external storage, and reads the Base64 back as one string. It then stamps
 * the leave time on the Order, saves it, and queues the update for the field given in the intent.
 */
package com.valvovel.ascar.smartdriver.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.valvovel.ascar.smartdriver.Base64;
import com.valvovel.ascar.smartdriver.LineView;
import com.valvovel.ascar.smartdriver.Order;
import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.notifications.Toaster;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignOrderActivity extends AppCompatActivity{

    private OrderStore orderStore=new OrderStore();

    private int strokeWidth;

    float downX = 0, downY = 0, moveX = 0, moveY = 0;

    String orderNumber,driver,fieldName,fieldValue;

    private String orderKey,driverKey,fieldKey,valueKey;
    private EditText nameEdit;


    /**
     * converts image in to base64, save as a image file and a file with the same
     * base name will created with the base64 content.
     */

    private String saveSignatureImage(View v, String order, String driver) {

        String fullPath="";

        FrameLayout frame = (FrameLayout) findViewById(R.id.signantureBoard);

        // The bitmap is exactly the frame's current on-screen size.
        Bitmap bitMap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),
                Bitmap.Config.ARGB_8888 );

        Canvas canvas = new Canvas( bitMap );

        frame.forceLayout();
        // Drawing the frame paints all of its LineView children into the bitmap, which captures
        // the signature.
        frame.draw( canvas );

        File mFolder = new File( Environment.getExternalStorageDirectory() + "/signatures/");
        // mkdirs does nothing if the folder already exists.
        mFolder.mkdirs();

        // The order, an underscore, the driver and the current milliseconds are joined. Order
        // "100", driver "7" and 123 ms give "100_7123", which keeps file names unique per save.
        String s = order+"_"+driver+
                Long.toString(System.currentTimeMillis());

        File f = new File(mFolder, s  +".png");
        File c = new File(mFolder, s +".b64");

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream( f );
            if (fos != null) {
                // PNG is lossless, so the quality value of 10 is ignored.
                bitMap.compress( Bitmap.CompressFormat.PNG, 10, fos );
                fos.close();
            }
            Log.i("Image Created", "SUCCESS: creating image "+f.getAbsolutePath());

            // The Base64 copy is written next to the PNG under the same base name with a ".b64"
            // extension.
            encodeFileBase64(f.getAbsolutePath(), c.getAbsolutePath());

            // The method returns the ".b64" path. If anything fails it returns "" instead.
            fullPath = c.getAbsolutePath();

        } catch (Exception e) {
            Log.e("testSaveView","Exception: "+e.toString());
        }
        return fullPath;
    }

    /**
     * Copy and encode an input stream as base64 into a writer, one line per chunk.
     */
    private static void copyAsBase64(InputStream in, BufferedWriter out) throws IOException {

        // chunks are a multiple of 3 bytes, so no '=' padding occurs in the middle of the output

        byte[] buffer = new byte[54];    // must be a multiple of 3

        while (true) {
            // read returns up to 54 bytes and -1 at end of stream.
            int n = in.read(buffer);

            if (n <= 0) break;
            // A full 54-byte chunk encodes to 72 Base64 characters.
            out.write(Base64.encode(buffer, 0, n));
            // Each chunk goes on its own line. readFileText later joins the lines without
            // separators, giving one contiguous Base64 string.
            out.newLine();
        }
    }



    // Encode base64
    private static void encodeFileBase64(String fileName, String endFile)
            throws IOException {


        BufferedInputStream   in= null;
        BufferedWriter out= null;


        try {

            in = new BufferedInputStream(new FileInputStream(fileName));
            out = new BufferedWriter(new FileWriter(endFile));


            copyAsBase64(in, out);

            // The writer is flushed before the finally block closes both streams. The input is
            // closed first, then the output.
            out.flush();

        } finally {

            if (in != null)       in.close();
            if (out != null)       out.close();
        }

    }

    /**
     * Reads a text file and returns its lines joined without separators.
     */

    // Read base64 file

    protected String readFileText(String fileName) throws IOException {

        File fl = new File(fileName);

        String theString = "";
        BufferedReader br = new BufferedReader(new FileReader(fileName));


        if (fl.exists()) {

            String line;

            // Line breaks are dropped as each line is appended, so the 72-character lines from
            // copyAsBase64 become a single string.
            while ((line = br.readLine()) != null) {

                theString+= line;


            }


        }
        br.close();

        return theString;

    }




    public void setStrokeWidth(final int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void clean(View v){

        FrameLayout frame = (FrameLayout) findViewById(R.id.signantureBoard);

        // Removing every LineView child erases the signature. The next save then renders an empty
        // board.
        frame.removeAllViews();

    }




    public int getStrokeWidth() {
        return strokeWidth;
    }


    public String currentTimestamp(){

        // The result looks like "yyyy-MM-dd H:mm:ss". The hour has no leading zero, for example
        // 9:05:07.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
        Date actualTime = new Date();

        return dateFormat.format(date) + " " + timeFormat.format(actualTime);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_order);


        orderNumber = getIntent().getStringExtra("order");
        driver = getIntent().getStringExtra("driver");
        fieldName = getIntent().getStringExtra("field");
        fieldValue = getIntent().getStringExtra("value");

        // The intent values are copied into the keys that save uses to load the order and queue
        // the update.
        orderKey = orderNumber;
        driverKey = driver;
        fieldKey = fieldName;
        valueKey = fieldValue;


        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.signantureBoard);
        frameLayout.setOnTouchListener(new View.OnTouchListener() {

            private FrameLayout frame;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                try {
                    frame = (FrameLayout) view;
                    switch (event.getAction()) {
                        // A press records the start point and draws a single dot, so a tap with no
                        // movement still leaves a mark.
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            frame.addView(new LineView(frame.getContext(), downX, downY,getStrokeWidth()));
                            break;
                        case MotionEvent.ACTION_UP:
                            moveX = event.getX();
                            moveY = event.getY();
                            frame.addView(new LineView(frame.getContext(), moveX, moveY, getStrokeWidth()));
                            break;
                        case MotionEvent.ACTION_MOVE:
                            moveX = event.getX();
                            moveY = event.getY();
                            // Each move draws a segment from the last point to the current one,
                            // and the current point then becomes the last. A drag therefore
                            // becomes a chain of short segments.
                            frame.addView(new LineView(frame.getContext(), moveX, moveY,downX, downY,getStrokeWidth()));
                            downX = moveX;
                            downY = moveY;
                            break;
                    }
                }
                catch (Exception e) {
                    Log.e("setOnTouchListener","Exception: "+event.toString());
                }
                // Returning true consumes ACTION_DOWN, so the frame goes on to receive the MOVE
                // and UP events of the same stroke.
                return true;
            }

        });

        // The starting width of 7 matches the seek bar's initial progress.
        setStrokeWidth( 7 );
        SeekBar bar = (SeekBar) findViewById(R.id.strokeBar);
        bar.setMax(10);
        bar.setProgress(7);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // A progress of 0 is raised to 1, so strokes are never zero-width. The effective
                // range is 1 to 10.
                if(progress<1){
                    setStrokeWidth(1);
                } else {
                    setStrokeWidth(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        this.nameEdit = (EditText) findViewById(R.id.editName);
        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // swallow the Enter key press
                return (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER);
            }
        });

    }




    public void save(View v){
        String encodedText = "";

        if(!this.nameEdit.getText().toString().equals("")){
            // The name is accepted only for "LeavePU" up to 30 characters or "LeaveDEL" up to 25.
            // A 28-character name passes for pickup but fails for delivery, and any other field
            // always fails.
            if (!((fieldKey.equals("LeavePU") == true) &&
                    (nameEdit.getText().toString().length() <= 30)
                    ||(fieldKey.equals("LeaveDEL") == true) &&
                    (nameEdit.getText().toString().length() <= 25))) {
                Toaster.showToast(R.string.name_too_long,this);
            } else {
                Log.d("testSaveClick","test");
                String f = saveSignatureImage(v, orderKey, driverKey);
                String leaveTime = currentTimestamp();
                try {
                    // If saveSignatureImage returned "", this read throws FileNotFoundException,
                    // so a failed save ends at the error toast below.
                    encodedText = readFileText(f);
                    if (f != "") {
                        // The queued text is the value extra, then the name, then '&', then the
                        // Base64 signature.
                        encodedText = valueKey +
                                this.nameEdit.getText().toString() + "&" + encodedText;
                        // The order is updated and saved before it is queued. The screen closes
                        // only once the update is queued.
                        Order o = orderStore.loadOrder(orderKey, driverKey,this);

                        if (fieldKey.equals("LeavePU")) {
                            o.setLeavePu(leaveTime);
                        }
                        if (fieldKey.equals("LeaveDEL")) {
                            o.setLeaveDel(leaveTime);
                        }

                        orderStore.updateOrder(o,this);

                        orderStore.enqueueUpdate(orderKey, driverKey, fieldKey, encodedText, this);

                        finish();
                    }
                } catch (IOException e) {
                    // Any IOException while reading the Base64 file keeps the screen open and
                    // shows the signature error.
                    Toaster.showToast(R.string.error_creating_signature,this);

                }
            }
        } else {
            // An empty name is rejected before any image is rendered or written.
            Toaster.showToast(R.string.name_cannot_be_empty,this);
        }
    }

}
