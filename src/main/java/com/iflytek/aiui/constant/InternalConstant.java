/*
 * Constant holder with no methods: field-name strings, fixed string values for types, modes and
 * sub-services, sample rates in hertz, log type codes, and a table that pairs long field names
 * with their short forms.
 */
package com.iflytek.aiui.constant;

//AIUI的常量定义
public class InternalConstant {
	/**
	 * Each KEY_ constant is a field-name string. Some appear twice, once in long form and once in
	 * short form further down, and those pairs are listed in AIUI_KEY_MAPS.
	 */
	public final static String KEY_SYNC_DATA_TYPE = "sync_dtype";
	public final static String KEY_SDK = "sdk";
	public final static String KEY_SDK_VER = "sdk_ver";
	public final static String KEY_VER_TYPE = "ver_type";
	public final static String KEY_OS = "os";
	public final static String KEY_MIC_TYPE = "mic_type";
	public final static String KEY_RSLT_TIMEOUT = "rslt_timeout";
	public final static String KEY_LRST = "lrst";
	public final static String KEY_SUB = "sub";
	public final static String KEY_STREAM_ID = "stream_id";
	public final static String KEY_ASSOCIATE_ID = "associate_id";
	public final static String KEY_CLIENT_TIMESTAMP="client_timestamp";
	public final static String KEY_EVENT_ID="event_id";
	public final static String KEY_PARAMS="params";
	public final static String KEY_DATA_STATUS = "data_status";
	public final static String KEY_DATA_WAY = "data_way";
	/**AIUI音频数据接口key*/
	public final static String KEY_DATA_FORMAT = "data_format";
	public final static String KEY_DATA_ENCODING = "data_encoding";
	public final static String KEY_DEV_LANG = "dev_lang";
	/**
	 * The value is "rstid", a shortened spelling, so code that looks up this field must use that
	 * exact text.
	 */
	public final static String KEY_RESULT_ID = "rstid";
	public final static String KEY_PERS_PARAM = "pers_param";
	public final static String KEY_DTF = "dtf";		// data_format
	public final static String KEY_DTE = "dte";		// data_encoding
	public final static String KEY_DTS = "dts";		// data_status
	public final static String KEY_DSRC	= "dsrc";	// data_source
	/**
	 * Short form of KEY_STREAM_ID. The two are paired in AIUI_KEY_MAPS.
	 */
	public final static String KEY_STMID = "stmid"; 
	public final static String KEY_EVENT = "event";
	
	public final static String KEY_STATE = "state";
	public final static String KEY_DTYPE = "dtype";	// data_type
	/**
	 * Short form of KEY_CLIENT_TIMESTAMP. The two are paired in AIUI_KEY_MAPS.
	 */
	public final static String KEY_CTIMESTAMP = "ctimestamp";
	public final static String KEY_DATA = "data";
	public final static String KEY_DELAY_INIT = "delay_init";
	public static final String KEY_ALSA_PERIOD_SIZE ="period_size";
	
	public final static String KEY_SYNC_ERROR="error";

	public final static String KEY_LAST_STATE ="last_state";

	public final static String KEY_TRAN_ID ="tran_id";
	public final static String KEY_STATUS = "status";
	public final static String KEY_REC_USER_DATA="rec_user_data";
	public final static String KEY_FRAME_POS="frame_pos";
	public final static String KEY_CAE_AUDIO_THROW_SIZE="audio_throw_size";
	public final static String KEY_WAKE_ID="wake_id";
	public final static String KEY_CSID="csid";
	public final static String KEY_APP="app";
	public final static String KEY_SERVICE="service";
	public final static String KEY_SID="sid";
	public final static String KEY_INTENT="intent";
	public final static String KEY_CONTENT_ID="cnt_id";
	
	public final static String KEY_ID_NAME="id_name";
	public final static String KEY_ID_VALUE="id_value";
	public final static String KEY_CONFIDENCE="confidence";
	
	/**
	 * Rates are plain ints in hertz. They can be appended to AUDIO_AUF to build a format string.
	 */
	public static final int RATE96K = 96000;
	public static final int RATE16K = 16000;
	public static final int RATE8K = 8000;
	
	public static final String TYPE_CLOUD = "cloud";
	public static final String TYPE_LOCAL = "local";
	public static final String TYPE_MIXED = "mixed";
	
	public static final String WAKEUP_MODE_CAE = "cae";
	public static final String WAKEUP_MODE_IVW = "ivw";
	public static final String WAKEUP_MODE_OFF = "off";
	
	/**
	 * These are values, not keys. DTYPE_NULL is the four-letter text "null", not a Java null
	 * reference.
	 */
	public static final String DTYPE_AUDIO = "audio";
	public static final String DTYPE_TEXT = "text";
	public static final String DTYPE_EVENT = "event";
	public static final String DTYPE_IMAGE = "image";
	public static final String DTYPE_RAW_AUDIO = "raw_audio";
	public static final String DTYPE_NULL="null";
	
	/**
	 * The prefix ends in "rate=", so a rate must follow it. For example, AUDIO_AUF + RATE16K
	 * yields "audio/L16;rate=16000", the media type for 16-bit linear PCM at 16 kHz.
	 */
	public static final String AUDIO_AUF = "audio/L16;rate=";
	public static final String AUE_SPEEX = "speex";
	public static final String AUE_SPEEX_WB = "speex-wb";
	public static final String DSRC_SDK = "sdk";
	public static final String DSRC_USER = "user";
	
	public static final String SUB_ASR = "asr";
	public static final String SUB_IAT = "iat";
	public static final String SUB_NLP = "nlp";
	public static final String SUB_TPP = "tpp";
	
	/**
	 * Numeric log type codes: 0 for app and 1 for SDK.
	 */
	public static final int LOG_TYPE_APP = 0;
	public static final int LOG_TYPE_SDK = 1;
	
    /**
     * Nine rows, each {long name, short name}: index 0 holds the long key and index 1 its short
     * form. For example, the first row pairs "data_status" with "dts". The long names "data_type"
     * and "data_source" and the short names "asid" and "evid" appear only as literals here, with
     * no constant of their own.
     */
    public static final String[][] AIUI_KEY_MAPS = {
	    	{KEY_DATA_STATUS , KEY_DTS},
	    	{"data_type", KEY_DTYPE},
	    	{KEY_DATA_FORMAT, KEY_DTF},
	    	{KEY_DATA_ENCODING, KEY_DTE},
	    	{"data_source", KEY_DSRC},
	    	{KEY_STREAM_ID, KEY_STMID},
	    	{KEY_ASSOCIATE_ID, "asid"},
	    	{KEY_CLIENT_TIMESTAMP, KEY_CTIMESTAMP},
	    	{KEY_EVENT_ID, "evid"}
    	};
}
