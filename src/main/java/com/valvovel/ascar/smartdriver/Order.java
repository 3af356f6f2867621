/*
 * Holds one order as plain string fields, filled in one of two ways: the Cursor constructor copies
 * the current row of a query on the orders table by column name, and parseXml cuts each value out
 * of an XML text by tag position. In both paths soNumber comes only from the constructor argument.
 * Values pass through the setters, where reference, stype, the from and to names, addresses and
 * comments, and instruction are trimmed and have &amp; decoded, attachments turns blank into "0",
 * and the rest are stored as given.
 */
package com.valvovel.ascar.smartdriver;

import android.database.Cursor;

public class Order
{
	/**
	 * This is the only field set by every constructor; neither parseXml nor the Cursor constructor
	 * changes it afterwards.
	 */
	private String soNumber;
	private String reference;
	private String pu;
	private String etd;
	private String stype;
	private String transmit;
	private String viewedTime;
	private String fromName;
	private String fromAddr;
	private String fromComment;
	private String arrivePu;
	private String leavePu;
	private String toName;
	private String toAddr;
	private String toComment;
	private String arriveDel;
	private String leaveDel;
	private String instruction;
	private String allowModify;
	private String pieces;
	private String weightAct;
	private String waitTime;
	private String attachments;
	private String backPage;
	private String returnTrip;
	private String account;
	private String caller;
	private String puPhone;
	private String delPhone;
	private String onBoard;
	private String podTime;
	private String pod;

	/**
	 * Only soNumber is set; every other field stays null until parseXml or the setters run, so the
	 * getters return null before then.
	 */
	public Order(String soNumber)
	{
		this.setSoNumber(soNumber);
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must move the cursor to a row
	 * first. Columns are looked up by name on each call, and the soNumber column is never read
	 * because the argument is used instead. If getString returns null for a NULL column, the
	 * trimming setters and setAttachments throw NullPointerException, while the plain setters
	 * store null.
	 */
	public Order(String soNumber, Cursor cursor)
	{
		this.setSoNumber(soNumber);
		this.setReference(cursor.getString(cursor.getColumnIndex("reference")));
		this.setPu(cursor.getString(cursor.getColumnIndex("pu")));
		this.setEtd(cursor.getString(cursor.getColumnIndex("etd")));
		this.setStype(cursor.getString(cursor.getColumnIndex("stype")));
		this.setTransmit(cursor.getString(cursor.getColumnIndex("transmit")));
		this.setViewedTime(cursor.getString(cursor.getColumnIndex("viewedTime")));
		this.setFromName(cursor.getString(cursor.getColumnIndex("fromName")));
		this.setFromAddr(cursor.getString(cursor.getColumnIndex("fromAddr")));
		this.setFromComment(cursor.getString(cursor.getColumnIndex("fromComment")));
		this.setArrivePu(cursor.getString(cursor.getColumnIndex("arrivePu")));
		this.setLeavePu(cursor.getString(cursor.getColumnIndex("leavePu")));
		this.setToName(cursor.getString(cursor.getColumnIndex("toName")));
		this.setToAddr(cursor.getString(cursor.getColumnIndex("toAddr")));
		this.setToComment(cursor.getString(cursor.getColumnIndex("toComment")));
		this.setArriveDel(cursor.getString(cursor.getColumnIndex("arriveDel")));
		this.setLeaveDel(cursor.getString(cursor.getColumnIndex("leaveDel")));
		this.setInstruction(cursor.getString(cursor.getColumnIndex("instruction")));
		this.setAllowModify(cursor.getString(cursor.getColumnIndex("allowModify")));
		this.setPieces(cursor.getString(cursor.getColumnIndex("pieces")));
		this.setWeightAct(cursor.getString(cursor.getColumnIndex("weightAct")));
		this.setWaitTime(cursor.getString(cursor.getColumnIndex("waitTime")));
		this.setAttachments(cursor.getString(cursor.getColumnIndex("attachments")));
		// The column is named f7backpage while the field is backPage.
		this.setBackPage(cursor.getString(cursor.getColumnIndex("f7backpage")));
		this.setReturnTrip(cursor.getString(cursor.getColumnIndex("returnTrip")));
		this.setAccount(cursor.getString(cursor.getColumnIndex("account")));
		this.setCaller(cursor.getString(cursor.getColumnIndex("caller")));
		this.setPuPhone(cursor.getString(cursor.getColumnIndex("puPhone")));
		this.setDelPhone(cursor.getString(cursor.getColumnIndex("delPhone")));
		this.setOnBoard(cursor.getString(cursor.getColumnIndex("onBoard")));
		this.setPodTime(cursor.getString(cursor.getColumnIndex("podTime")));
		this.setPod(cursor.getString(cursor.getColumnIndex("pod")));
	}

	public String getDelPhone()
	{
		return delPhone;
	}

	public void setPuPhone(String puPhone)
	{
		this.puPhone = puPhone;
	}

	public String getOnBoard()
	{
		return onBoard;
	}

	public void setDelPhone(String delPhone)
	{
		this.delPhone = delPhone;
	}

	public String getPodTime()
	{
		return podTime;
	}

	public void setOnBoard(String onBoard)
	{
		this.onBoard = onBoard;
	}

	public String getPod()
	{
		return pod;
	}

	public void setPodTime(String podTime)
	{
		this.podTime = podTime;
	}

	public String getCaller()
	{
		return this.caller;
	}

	public void setPod(String pod)
	{
		this.pod = pod;
	}

	/**
	 * Blank or whitespace-only input becomes "0"; any other value is stored untrimmed, so " 2 "
	 * stays " 2 ". A null argument throws from trim().
	 */
	public void setAttachments(String attachments)
	{
		if(attachments.trim().equals(""))
		{
			attachments = "0";
		}
		this.attachments = attachments;
	}

	public void setCaller(String caller)
	{
		this.caller = caller;
	}

	public String getSoNumber()
	{
		return this.soNumber;
	}

	/**
	 * Each value runs from just past the first opening tag to the first closing tag. For
	 * "<pu>12</pu>" at the start of the text, indexOf gives 0, adding the tag length 4 gives 4,
	 * "</pu>" is at 6, and substring(4, 6) yields "12". Tags must carry no attributes, and later
	 * repeats of a tag are ignored. A missing tag makes indexOf return -1, and substring then
	 * throws StringIndexOutOfBoundsException, leaving the fields set before it already changed. An
	 * empty element such as "<pu></pu>" gives "".
	 */
	public void parseXml(String xml)
	{
		// The added constant is the length of the opening tag including both brackets, so
		// "<reference>" has 11 characters. Renaming a tag means changing this number too, or the
		// value gains or loses leading characters.
		this.setReference(xml.substring(xml.indexOf("<reference>") + 11, xml.indexOf("</reference>")));
		this.setPu(xml.substring(xml.indexOf("<pu>") + 4, xml.indexOf("</pu>")));
		this.setEtd(xml.substring(xml.indexOf("<etd>") + 5, xml.indexOf("</etd>")));
		// The XML tag serv_type feeds stype; 11 is the length of "<serv_type>".
		this.setStype(xml.substring(xml.indexOf("<serv_type>") + 11, xml.indexOf("</serv_type>")));
		this.setTransmit(xml.substring(xml.indexOf("<transmit>") + 10, xml.indexOf("</transmit>")));	
		this.setViewedTime(xml.substring(xml.indexOf("<view_time>") + 11, xml.indexOf("</view_time>")));
		this.setFromName(xml.substring(xml.indexOf("<fromname>") + 10, xml.indexOf("</fromname>")));
		this.setFromAddr(xml.substring(xml.indexOf("<fromaddr>") + 10, xml.indexOf("</fromaddr>")));
		this.setFromComment(xml.substring(xml.indexOf("<fromcomment>") + 13, xml.indexOf("</fromcomment>")));
		// apickup and lpickup supply arrivePu and leavePu, and these two are stored without
		// trimming.
		this.setArrivePu(xml.substring(xml.indexOf("<apickup>") + 9, xml.indexOf("</apickup>")));
		this.setLeavePu(xml.substring(xml.indexOf("<lpickup>") + 9, xml.indexOf("</lpickup>")));
		this.setToName(xml.substring(xml.indexOf("<toname>") + 8, xml.indexOf("</toname>")));
		this.setToAddr(xml.substring(xml.indexOf("<toaddr>") + 8, xml.indexOf("</toaddr>")));
		this.setToComment(xml.substring(xml.indexOf("<tocomment>") + 11, xml.indexOf("</tocomment>")));
		// adelivery and ldelivery supply arriveDel and leaveDel, also stored as is.
		this.setArriveDel(xml.substring(xml.indexOf("<adelivery>") + 11, xml.indexOf("</adelivery>")));
		this.setLeaveDel(xml.substring(xml.indexOf("<ldelivery>") + 11, xml.indexOf("</ldelivery>")));
		this.setInstruction(xml.substring(xml.indexOf("<instruction>") + 13, xml.indexOf("</instruction>")));
		this.setAllowModify(xml.substring(xml.indexOf("<allowmodify>") + 13, xml.indexOf("</allowmodify>")));
		this.setPieces(xml.substring(xml.indexOf("<pieces>") + 8, xml.indexOf("</pieces>")));
		this.setWeightAct(xml.substring(xml.indexOf("<weight_act>") + 12, xml.indexOf("</weight_act>")));
		this.setWaitTime(xml.substring(xml.indexOf("<wait_time>") + 11, xml.indexOf("</wait_time>")));
		// setBackPage stores this text as is, with no trimming and with &amp; left encoded.
		this.setBackPage(xml.substring(xml.indexOf("<f7backpage>") + 12, xml.indexOf("</f7backpage>")));
		this.setReturnTrip(xml.substring(xml.indexOf("<return_trip>") + 13, xml.indexOf("</return_trip>")));
		this.setAccount(xml.substring(xml.indexOf("<account>") + 9, xml.indexOf("</account>")));
		this.setCaller(xml.substring(xml.indexOf("<caller>") + 8, xml.indexOf("</caller>")));
		// p_phone and d_phone map to puPhone and delPhone.
		this.setPuPhone(xml.substring(xml.indexOf("<p_phone>") + 9, xml.indexOf("</p_phone>")));
		this.setDelPhone(xml.substring(xml.indexOf("<d_phone>") + 9, xml.indexOf("</d_phone>")));
		this.setOnBoard(xml.substring(xml.indexOf("<on_board>") + 10, xml.indexOf("</on_board>")));
		this.setPodTime(xml.substring(xml.indexOf("<pod_time>") + 10, xml.indexOf("</pod_time>")));
		// The search strings include the closing bracket, so "<pod>" does not match inside
		// "<pod_time>" and "</pod>" does not match "</pod_time>". The two fields are found
		// correctly whichever comes first.
		this.setPod(xml.substring(xml.indexOf("<pod>") + 5, xml.indexOf("</pod>")));
	}

	public String getReference()
	{
		return this.reference;
	}

	public void setSoNumber(String soNumber)
	{
		this.soNumber = soNumber;
	}

	public String getPu()
	{
		return this.pu;
	}

	/**
	 * Null input throws. The value is trimmed first and then &amp; becomes &. Other entities such
	 * as &lt; stay encoded. replaceAll takes a regex, but "&amp;" has no special characters in it.
	 */
	public void setReference(String reference)
	{
		reference = reference.trim();
		reference = reference.replaceAll("&amp;", "&");
		this.reference = reference;
	}

	public String getEtd()
	{
		return this.etd;
	}

	/**
	 * Stores its input unchanged, like the other setters that do no cleanup. Whitespace read from
	 * XML stays, so "<pu> 9:00 </pu>" stores " 9:00 ", and null is accepted.
	 */
	public void setPu(String pu)
	{
		this.pu = pu;
	}

	public String getStype()
	{
		return this.stype;
	}

	public void setEtd(String etd)
	{
		this.etd = etd;
	}

	public String getTransmit()
	{
		return this.transmit;
	}

	/**
	 * Same cleanup as setReference: trim, then decode &amp; only.
	 */
	public void setStype(String stype)
	{
		stype = stype.trim();
		stype = stype.replaceAll("&amp;", "&");
		this.stype = stype;
	}

	public String getViewedTime()
	{
		return this.viewedTime;
	}

	public void setTransmit(String transmit)
	{
		this.transmit = transmit;
	}

	public String getFromName()
	{
		return this.fromName;
	}

	public void setViewedTime(String viewedTime)
	{
		this.viewedTime = viewedTime;
	}

	public String getFromAddr()
	{
		return this.fromAddr;
	}

	/**
	 * Same trimming and &amp; decoding as setReference; null input throws.
	 */
	public void setFromName(String fromName)
	{
		fromName = fromName.trim();
		fromName = fromName.replaceAll("&amp;", "&");
		this.fromName = fromName;
	}

	public String getFromComment()
	{
		return this.fromComment;
	}

	public void setFromAddr(String fromAddr)
	{
		fromAddr = fromAddr.trim();
		fromAddr = fromAddr.replaceAll("&amp;", "&");
		this.fromAddr = fromAddr;
	}

	public String getArrivePu()
	{
		return this.arrivePu;
	}

	public void setFromComment(String fromComment)
	{
		fromComment = fromComment.trim();
		fromComment = fromComment.replaceAll("&amp;", "&");
		this.fromComment = fromComment;
	}

	public String getLeavePu()
	{
		return this.leavePu;
	}

	public void setArrivePu(String arrivePu)
	{
		this.arrivePu = arrivePu;
	}

	public String getToName()
	{
		return this.toName;
	}

	public void setLeavePu(String leavePu)
	{
		this.leavePu = leavePu;
	}

	public String getToAddr()
	{
		return this.toAddr;
	}

	public void setToName(String toName)
	{
		toName = toName.trim();
		toName = toName.replaceAll("&amp;", "&");
		this.toName = toName;
	}

	public String getToComment()
	{
		return this.toComment;
	}

	public void setToAddr(String toAddr)
	{
		toAddr = toAddr.trim();
		toAddr = toAddr.replaceAll("&amp;", "&");
		this.toAddr = toAddr;
	}

	public String getArriveDel()
	{
		return this.arriveDel;
	}

	public void setToComment(String toComment)
	{
		toComment = toComment.trim();
		toComment = toComment.replaceAll("&amp;", "&");
		this.toComment = toComment;
	}

	public String getLeaveDel()
	{
		return this.leaveDel;
	}

	public void setArriveDel(String arriveDel)
	{
		this.arriveDel = arriveDel;
	}

	public String getInstruction()
	{
		return this.instruction;
	}

	public void setLeaveDel(String leaveDel)
	{
		this.leaveDel = leaveDel;
	}

	public String getAllowModify()
	{
		return this.allowModify;
	}

	/**
	 * The decoding is a single left-to-right pass, so double-encoded text loses only one level:
	 * "&amp;amp;" becomes "&amp;", not "&".
	 */
	public void setInstruction(String instruction)
	{
		instruction = instruction.trim();
		instruction = instruction.replaceAll("&amp;", "&");
		this.instruction = instruction;
	}

	public String getPieces()
	{
		return this.pieces;
	}

	public void setAllowModify(String allowModify)
	{
		this.allowModify = allowModify;
	}

	public String getWaitTime()
	{
		return this.waitTime;
	}

	public void setPieces(String pieces)
	{
		this.pieces = pieces;
	}

	public String getBackPage()
	{
		return this.backPage;
	}

	public void setWaitTime(String waitTime)
	{
		this.waitTime = waitTime;
	}

	public String getWeightAct()
	{
		return this.weightAct;
	}

	public void setBackPage(String backPage)
	{
		this.backPage = backPage;
	}

	public String getReturnTrip()
	{
		return this.returnTrip;
	}

	public void setWeightAct(String weightAct)
	{
		this.weightAct = weightAct;
	}

	public String getAccount()
	{
		return this.account;
	}

	public void setReturnTrip(String returnTrip)
	{
		this.returnTrip = returnTrip;
	}

	public String getPuPhone()
	{
		return this.puPhone;
	}

	public void setAccount(String account)
	{
		this.account = account;
	}
}
