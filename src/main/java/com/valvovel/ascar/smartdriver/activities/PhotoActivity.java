/*
 * Lets the driver take a photo for the current order and queue it as an order update. onCreate
 * reads the order, driver code and host from the launching intent, shows what OrderStore reports
 * as the order's attachments, and keeps upload disabled until a photo exists. takePhoto starts the
 * camera in one of two ways, chosen by the "highQuality" flag in the "SAVE_INFO" preferences;
 * onActivityResult then loads the result into the shared photo field and swaps which button is
 * enabled. uploadPhoto encodes that bitmap as Base64 PNG, and submitPhoto adds privacy and time
 * before queueing it as a "PHOTO" update and closing the screen.
 */
package com.valvovel.ascar.smartdriver.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoActivity extends AppCompatActivity {
	private Bitmap photo;
	private Button newPhotoButton, uploadButton;
	private CheckBox privacyCheck;
	private String privacy;
	private TextView previewText;
	private String actualOrder,driverCode,host,previewResult;
	private OrderStore orderStore=new OrderStore();
	private GoogleApiClient client;

	/**
	 * Decodes the image file, downsampled so that it roughly fits the requested size.
	 */
	public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {

		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    // The first pass only fills outWidth and outHeight without allocating pixels, so the
		    // sample size can be chosen before any large image is loaded.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(pathName, options); 
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    // RGB_565 stores two bytes per pixel and no alpha, which halves memory against
		    // ARGB_8888 for a camera photo.
		    options.inPreferredConfig = Bitmap.Config.RGB_565;
		    int inSampleSize = 1;


		    // Example with a bound of 1000x700: a 4000x3000 image gives round(3000/700) = 4, and
		    // the expected width of 1000 is not over 1000, so 4 is kept.
		    if (height > reqHeight) {  
		        inSampleSize = Math.round((float)height / (float)reqHeight); 
		    }

		    int expectedWidth = width / inSampleSize;

		    // When this width check fires, its factor replaces the height-based one. For example,
		    // 4000 wide by 2000 high first gives round(2000/700) = 3, then the expected width of
		    // 1333 is over 1000, so the factor becomes round(4000/1000) = 4.
		    if (expectedWidth > reqWidth) {
		        inSampleSize = Math.round((float)width / (float)reqWidth);
		        }

		    options.inSampleSize = inSampleSize; 


		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false; 
		  
		    // The second pass decodes the real pixels at roughly 1/inSampleSize of each dimension.
		    return BitmapFactory.decodeFile(pathName, options);   
	}
	

	private void showPreview() {
		// The label is followed by whatever getAttachments returns for the current order.
		previewResult = new OrderStore().getAttachments(actualOrder, this);
		previewText.setText(getText(R.string.preview_txt_label_02) +" "+ previewResult );
	}

	private void updatePrivacy() {
		// A ticked box means "PRIVATE". bindViews ticks it, so a new screen starts private, which
		// matches the default set in onCreate.
		if (this.privacyCheck.isChecked())
			privacy = "PRIVATE";
		else
			privacy = "PUBLIC";
	}

	private void bindViews() {
		previewText = (TextView) findViewById(R.id.Attachments);
		newPhotoButton = (Button) findViewById(R.id.buttonNewPhoto);
		uploadButton = (Button) findViewById(R.id.buttonUpload);
		privacyCheck = (CheckBox) findViewById(R.id.checkBox1);
		privacyCheck.setChecked(true);
	}
	
	private boolean isHighQualityEnabled(){
		SharedPreferences preferences;
		preferences = getSharedPreferences("SAVE_INFO", MODE_PRIVATE);
		// A missing key counts as false. The key is the one written by
		// SettingsActivity.saveQualityPreference.
		if(preferences.contains("highQuality")){
			return preferences.getBoolean("highQuality", false);			
		}
		return false;
	}
	
	protected void submitPhoto(String data) {
		updatePrivacy();
		// The time is written as month-day-year with a 24-hour clock, in the device's default
		// locale and time zone.
		String currentTime = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date());
		// The payload is privacy, time and image joined by '&'. Base64 never uses '&', so the
		// image field itself contains no separator.
		String requestData = privacy + "&" + currentTime + "&" + data;
        orderStore.enqueueUpdate(actualOrder, driverCode, "PHOTO", requestData, this);
		// The screen closes as soon as the update is queued, so only one photo is submitted per
		// visit.
		finish();
	}
	
	/**
	 * Builds the App Indexing view action for this page.
	 */
	public Action buildAppIndexAction() {
		Thing thing = new Thing.Builder()
        		.setName("Photo Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
		return new Action.Builder("http://schema.org/ViewAction")
        		.setObject(thing)
        		.setActionStatus("http://schema.org/CompletedActionStatus")
        		.build();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1313 is the request code takePhoto uses when no output file is given. The camera then
		// returns only a small bitmap in the "data" extra.
		if( requestCode == 1313){
			ImageView imageView = (ImageView) findViewById(R.id.photoResultView);
			if( resultCode == RESULT_OK && data != null){
				Bundle extras = data.getExtras();
		        photo = (Bitmap) extras.get("data");
		        imageView.setImageBitmap(photo);
		        // Enabling upload and disabling a new photo here means uploadPhoto is only
		        // reachable once photo has been set.
		        uploadButton.setEnabled(true);
		        newPhotoButton.setEnabled(false);
			}    	
		}
		else if(requestCode == 1777){
			ImageView imageView = (ImageView) findViewById(R.id.photoResultView);
			// This is the same path takePhoto passed as EXTRA_OUTPUT. The camera writes the full
			// image there, so the result intent is not read.
			File imgFile = new  File(Environment.getExternalStorageDirectory() 
					+ File.separator +"image.jpg" );
			if( resultCode == RESULT_OK){
				String path = imgFile.getAbsolutePath();
	        	// The full-size photo is scaled to fit roughly 1000x700 before it is kept in
	        	// memory and later PNG-encoded.
	        	photo = decodeSampledBitmap(path, 1000, 700);          	
				imageView.setImageBitmap(photo);
				uploadButton.setEnabled(true);
				newPhotoButton.setEnabled(false);
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		this.privacy = "PRIVATE";
		bindViews();
		Intent intent = getIntent();
		actualOrder = intent.getStringExtra("actualOrder");
		driverCode = intent.getStringExtra("driverCode");
		host = intent.getStringExtra("host");
		super.setTitle(getResources().getString(R.string.order_txt_01) + " " + actualOrder);
		showPreview();
		// Upload stays off until onActivityResult has a photo, because uploadPhoto compresses the
		// photo field directly.
		uploadButton.setEnabled(false);
		newPhotoButton.setEnabled(true);
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	    
	}

	@Override
	public void onStart() {
		super.onStart();
	  	// The client is connected before the indexing action starts. onStop reverses this order:
	  	// it ends the action, then disconnects.
	  	client.connect();
	    AppIndex.AppIndexApi.start(client, buildAppIndexAction());
    }

	@Override
	public void onStop() {
		super.onStop();
		AppIndex.AppIndexApi.end(client, buildAppIndexAction());
		client.disconnect();
	}

	public void takePhoto(View view) {
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// In high-quality mode the camera saves a full image to external storage (request code
		// 1777). Otherwise it returns only the thumbnail (request code 1313).
		if(isHighQualityEnabled() == true){
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
		  		  Uri.fromFile(new File(Environment.getExternalStorageDirectory()
		  				  + File.separator +"image.jpg"  )));
			startActivityForResult(cameraIntent, 1777);
		}
		else {
			startActivityForResult(cameraIntent, 1313);
		}	
	}

	public void uploadPhoto(View view) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		this.photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byte_arr = stream.toByteArray();
		// Base64.DEFAULT inserts line breaks into the encoded text.
		String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);		
		submitPhoto(image_str);
	}
}
