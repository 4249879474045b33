/*
 * Holds one row of TB_PHONE_PARAMETER. Its sixteen public String fields have the same names as the
 * table's TEXT columns, in the same order, and DBBean maps the table to this class. Each setter
 * only assigns its field, with no checks or conversion, so the fields may also be set directly.
 */
package com.elvotro.android.db;

/**
 * One row of TB_PHONE_PARAMETER: the audio link settings kept for a phone model.
 */
public class DBParameter {
	/**
	 * Field names must stay exactly equal to the column names in DBOperator.onCreate; renaming one
	 * without the other breaks the match between them.
	 */
	public String OSname;
	public String decodeprm;
	public String headlength;
	public String inSampleF;
	public String isSoundeffect;
	public String lastreading;
	public String modelnumber;
	public String oldInSampleF;
	public String oldOutSampleF;
	public String oldSendspeed;
	public String outSampleF;
	public String pausestype;
	public String playtime;
	public String sendspeed;
	public String streamVolume;
	public String streamVolumeflags;

	public void setOSname(String v) { OSname = v; }
	public void setDecodeprm(String v) { decodeprm = v; }
	public void setHeadlength(String v) { headlength = v; }
	public void setInSampleF(String v) { inSampleF = v; }
	public void setIsSoundeffect(String v) { isSoundeffect = v; }
	public void setLastreading(String v) { lastreading = v; }
	public void setModelnumber(String v) { modelnumber = v; }
	public void setOldInSampleF(String v) { oldInSampleF = v; }
	public void setOldOutSampleF(String v) { oldOutSampleF = v; }
	public void setOldSendspeed(String v) { oldSendspeed = v; }
	public void setOutSampleF(String v) { outSampleF = v; }
	public void setPausestype(String v) { pausestype = v; }
	public void setPlaytime(String v) { playtime = v; }
	public void setSendspeed(String v) { sendspeed = v; }
	public void setStreamVolume(String v) { streamVolume = v; }
	public void setStreamVolumeflags(String v) { streamVolumeflags = v; }
}
