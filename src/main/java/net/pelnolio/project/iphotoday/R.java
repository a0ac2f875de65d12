package net.pelnolio.project.iphotoday;

public final class R {
	public static final class anim {
		public static final int item_page_next_move = 0x7f040000;
		public static final int item_page_prev_move = 0x7f040001;
	}

	public static final class array {
		public static final int ADDataDownloadFields = 0x7f070001;
		public static final int ItemDataDownloadFields = 0x7f070000;
		public static final int LOCALE_LANGUAGE = 0x7f070002;
		public static final int LOCALE_LANGUAGE_URL = 0x7f070003;

		public static final int XMLTagAttr_AD = 0x7f070007;
		public static final int XMLTagAttr_Item = 0x7f070005;
		public static final int XMLTagAttr_Level = 0x7f070004;
		public static final int XMLTags = 0x7f070006;
	}

	public static final class attr {
		public static final int backgroundColor = 0x7f010000;
		public static final int keywords = 0x7f010003;
		public static final int primaryTextColor = 0x7f010001;
		public static final int refreshInterval = 0x7f010004;
		public static final int secondaryTextColor = 0x7f010002;
	}

	public static final class bool {
		// set to true to enable automatic activity tracking
		public static final int ga_autoActivityTracking = 0x7f0a0000;

		// set to true to enable uncaught exception reporting
		public static final int ga_reportUncaughtExceptions = 0x7f0a0001;
	}

	public static final class color {
		public static final int AllTemplate_BackGroundColor = 0x7f080004;
		public static final int NavigationBarBackgroundColor = 0x7f080001;
		public static final int TabSelectedBackgroundColor = 0x7f080006;
		public static final int TopbuttonOnClickColor = 0x7f080002;

		public static final int TopbuttonTextColor = 0x7f080005;
		public static final int TypeTable_HeaderBackgroundColor = 0x7f080003;
		public static final int cleanColor = 0x7f080000;
		public static final int contents_text = 0x7f080007;
		public static final int encode_view = 0x7f080008;
		public static final int help_button_view = 0x7f080009;
		public static final int help_view = 0x7f08000a;
		public static final int possible_result_points = 0x7f08000b;
		public static final int result_image_border = 0x7f08000c;
		public static final int result_minor_text = 0x7f08000d;
		public static final int result_points = 0x7f08000e;
		public static final int result_text = 0x7f08000f;
		public static final int result_view = 0x7f080010;
		public static final int sbc_header_text = 0x7f080011;
		public static final int sbc_header_view = 0x7f080012;
		public static final int sbc_layout_view = 0x7f080014;
		public static final int sbc_list_item = 0x7f080013;
		public static final int sbc_page_number_text = 0x7f080015;
		public static final int sbc_snippet_text = 0x7f080016;
		public static final int share_text = 0x7f080017;
		public static final int status_text = 0x7f080019;
		public static final int status_view = 0x7f080018;
		public static final int transparent = 0x7f08001a;
		public static final int viewfinder_frame = 0x7f08001b;
		public static final int viewfinder_laser = 0x7f08001c;
		public static final int viewfinder_mask = 0x7f08001d;
	}

	public static final class dimen {
		public static final int TypeImageList_RowImageWidth = 0x7f090000;
		public static final int activity_horizontal_margin = 0x7f090001;

		public static final int activity_vertical_margin = 0x7f090002;
	}

	public static final class drawable {
		public static final int buttonstyle = 0x7f020000;
		public static final int icon = 0x7f020001;
		public static final int info_button = 0x7f020002;
		public static final int info_disable = 0x7f020003;

		public static final int info_normal = 0x7f020004;
		public static final int info_pressed = 0x7f020005;
		public static final int item_back = 0x7f020006;
		public static final int item_next = 0x7f020007;
		public static final int loadingpage = 0x7f020008;
		public static final int share_button = 0x7f020009;
		public static final int share_disable = 0x7f02000a;
		public static final int share_normal = 0x7f02000b;
		public static final int share_pressed = 0x7f02000c;
		public static final int table_indicator = 0x7f02000d;
		public static final int table_item_back = 0x7f02000e;
		public static final int table_list_bg = 0x7f02000f;
		public static final int table_load = 0x7f020010;
		public static final int table_null = 0x7f020011;
		public static final int table_selected_background = 0x7f020012;
		public static final int tablex_item_back = 0x7f020013;
		public static final int tablex_list_bg = 0x7f020014;
	}

	public static final class id {
		public static final int AdLayout = 0x7f0c0023;
		public static final int ButtonPlace = 0x7f0c000a;
		public static final int FrameLayout01 = 0x7f0c0010;
		public static final int GridView01 = 0x7f0c0013;
		public static final int ItemTitle = 0x7f0c0017;
		public static final int LinearLayout01 = 0x7f0c0011;
		public static final int ListView01 = 0x7f0c001b;
		public static final int Loading_Loading = 0x7f0c001d;
		public static final int NavigationBar = 0x7f0c0008;
		public static final int NavigationBarTitle = 0x7f0c0009;
		public static final int RelativeLayout01 = 0x7f0c0015;
		public static final int RelativeLayout1 = 0x7f0c0007;
		public static final int Section_Layout = 0x7f0c0027;
		public static final int TabLinearLayout01 = 0x7f0c0022;
		public static final int action_settings = 0x7f0c003d;
		public static final int adonView = 0x7f0c003c;
		public static final int auto_focus = 0x7f0c0000;
		public static final int barcode_image_view = 0x7f0c002e;

		public static final int contents_supplement_text_view = 0x7f0c0038;
		public static final int contents_text_view = 0x7f0c0037;
		public static final int decode = 0x7f0c0001;
		public static final int decode_failed = 0x7f0c0002;
		public static final int decode_succeeded = 0x7f0c0003;
		public static final int editText1 = 0x7f0c001a;
		public static final int format_text_view = 0x7f0c0030;
		public static final int format_text_view_label = 0x7f0c002f;
		public static final int imageView1 = 0x7f0c001c;
		public static final int item_BackgroundImage = 0x7f0c000e;
		public static final int item_backbutton = 0x7f0c000c;
		public static final int item_loading = 0x7f0c000f;
		public static final int item_nextbutton = 0x7f0c000d;
		public static final int linearLayout1 = 0x7f0c001e;
		public static final int meta_text_view = 0x7f0c0036;
		public static final int meta_text_view_label = 0x7f0c0035;
		public static final int preview_view = 0x7f0c002b;
		public static final int quit = 0x7f0c0004;
		public static final int restart_preview = 0x7f0c0005;
		public static final int result_button_view = 0x7f0c0039;
		public static final int result_view = 0x7f0c002d;

		public static final int return_scan_result = 0x7f0c0006;
		public static final int section_Title = 0x7f0c0028;
		public static final int slogan = 0x7f0c0012;
		public static final int status_view = 0x7f0c003a;
		public static final int tab1 = 0x7f0c001f;
		public static final int tab2 = 0x7f0c0020;
		public static final int tab3 = 0x7f0c0021;
		public static final int table_ItemImage = 0x7f0c0016;
		public static final int table_ItemSummary = 0x7f0c0025;
		public static final int table_ItemTitle = 0x7f0c0024;
		public static final int table_Section = 0x7f0c0019;
		public static final int table_indicator = 0x7f0c0026;
		public static final int table_loading = 0x7f0c0014;
		public static final int table_slogan = 0x7f0c0018;
		public static final int tablex_ItemSummary = 0x7f0c002a;
		public static final int tablex_ItemTitle = 0x7f0c0029;
		public static final int time_text_view = 0x7f0c0034;
		public static final int time_text_view_label = 0x7f0c0033;
		public static final int type_text_view = 0x7f0c0032;
		public static final int type_text_view_label = 0x7f0c0031;
		public static final int viewfinder_view = 0x7f0c002c;
		public static final int webView1 = 0x7f0c000b;
		public static final int wholeView = 0x7f0c003b;
	}

	public static final class layout {
		public static final int activity_newcoming = 0x7f030000;
		public static final int imagelist_layout = 0x7f030001;

		public static final int imagelistlayout_items = 0x7f030002;
		public static final int itemlayout = 0x7f030003;
		public static final int listsearchlayout_list = 0x7f030004;
		public static final int loadinglayout = 0x7f030005;
		public static final int main = 0x7f030006;
		public static final int soshowitemlayout = 0x7f030007;
		public static final int tablayout = 0x7f030008;
		public static final int tablelayout_list = 0x7f030009;
		public static final int tablelayout_list_items = 0x7f03000a;
		public static final int tablelayout_list_items_header = 0x7f03000b;
		public static final int tablexlayout_list = 0x7f03000c;
		public static final int tablexlayout_list_items = 0x7f03000d;

		public static final int vpon_capture = 0x7f03000e;
		public static final int vpon_main = 0x7f03000f;
	}

	public static final class menu {
		public static final int newcoming = 0x7f0d0000;
	}

	public static final class raw {
		public static final int track1 = 0x7f050000;
		public static final int track2 = 0x7f050001;

		public static final int track3 = 0x7f050002;
		public static final int track4 = 0x7f050003;
		public static final int track5 = 0x7f050004;
		public static final int track6 = 0x7f050005;

	}

	public static final class string {
		public static final int ADSavePath = 0x7f060003;
		public static final int APP_ID = 0x7f060016;
		public static final int BaseDataSavePath = 0x7f060001;
		public static final int CheckNetworkStatusDialog_Close = 0x7f060006;
		public static final int CheckNetworkStatusDialog_Message = 0x7f060008;
		public static final int CheckNetworkStatusDialog_Retry = 0x7f060005;

		public static final int CheckNetworkStatusDialog_Title = 0x7f060007;
		public static final int DataSavePath = 0x7f060004;
		public static final int Error_FindClass = 0x7f06000f;
		public static final int Error_GetFilePath = 0x7f06000a;
		public static final int Error_GetID = 0x7f060010;
		public static final int Error_GetTabActivity = 0x7f060012;
		public static final int Error_GetURL = 0x7f060011;
		public static final int Error_ParseStringToDate = 0x7f06000c;
		public static final int Error_PutDataError = 0x7f06000b;
		public static final int Error_ReadObjectToFile = 0x7f06000e;
		public static final int Error_Tag = 0x7f060009;
		public static final int Error_WriteObjectToFile = 0x7f06000d;
		public static final int GoogleAnalyticsADPageHeader = 0x7f06001b;

		public static final int GoogleAnalyticsAccountID = 0x7f060014;
		public static final int GoogleAnalyticsPageHeader = 0x7f060015;
		public static final int IndexXML = 0x7f060013;
		public static final int MQTT_BROKER_URL = 0x7f06005e;
		public static final int MQTT_CLIENT_ID = 0x7f060017;
		public static final int ResourceLifeTime = 0x7f06001a;

		public static final int ResourceSavePath = 0x7f060002;
		public static final int Template_Package_Name = 0x7f060000;
		public static final int TypeTable_HeaderTextMaxLine = 0x7f060019;
		public static final int XMLDefaultIndexValue = 0x7f06001e;
		public static final int XMLTag_AD = 0x7f06002d;
		public static final int XMLTag_AD_Case = 0x7f06002f;
		public static final int XMLTag_AD_Date = 0x7f060031;
		public static final int XMLTag_AD_Duration = 0x7f060032;
		public static final int XMLTag_AD_ID = 0x7f06002e;

		public static final int XMLTag_AD_Icon = 0x7f060030;
		public static final int XMLTag_Item = 0x7f06001d;
		public static final int XMLTag_ItemList = 0x7f06001f;
		public static final int XMLTag_Item_Class = 0x7f060036;
		public static final int XMLTag_Item_Date = 0x7f060022;
		public static final int XMLTag_Item_EndNode = 0x7f060024;
		public static final int XMLTag_Item_Group = 0x7f06002c;
		public static final int XMLTag_Item_ID = 0x7f060020;
		public static final int XMLTag_Item_Icon = 0x7f06002b;
		public static final int XMLTag_Item_Name = 0x7f060026;
		public static final int XMLTag_Item_Prev_Class = 0x7f060037;
		public static final int XMLTag_Item_Prev_ID = 0x7f06002a;
		public static final int XMLTag_Item_ShareHead = 0x7f060034;
		public static final int XMLTag_Item_ShareLink = 0x7f060033;
		public static final int XMLTag_Item_Source = 0x7f060023;
		public static final int XMLTag_Item_Summary = 0x7f060028;
		public static final int XMLTag_Item_Title = 0x7f060025;
		public static final int XMLTag_Item_Type = 0x7f060027;
		public static final int XMLTag_Item_doUpdate = 0x7f060021;
		public static final int XMLTag_Level = 0x7f06001c;
		public static final int XMLTag_Level_About = 0x7f060035;
		public static final int XMLTag_Level_Detailcolor = 0x7f060039;
		public static final int XMLTag_Level_Slogan = 0x7f060029;
		public static final int XMLTag_Level_Titlecolor = 0x7f060038;
		public static final int about = 0x7f06003f;
		public static final int action_settings = 0x7f060041;
		public static final int app_name = 0x7f060018;
		public static final int app_picker_name = 0x7f060043;
		public static final int ga_trackingId = 0x7f06003a;
		public static final int hello = 0x7f06003b;
		public static final int hello_world = 0x7f060042;
		public static final int msg_bulk_mode_scanned = 0x7f060044;
		public static final int msg_camera_framework_bug = 0x7f060045;
		public static final int msg_default_contents = 0x7f060046;
		public static final int msg_default_format = 0x7f060047;
		public static final int msg_default_meta = 0x7f060048;
		public static final int msg_default_mms_subject = 0x7f060049;
		public static final int msg_default_status = 0x7f06004a;
		public static final int msg_default_time = 0x7f06004b;
		public static final int msg_default_type = 0x7f06004c;
		public static final int msg_encode_barcode_failed = 0x7f06004d;
		public static final int msg_encode_contents_failed = 0x7f06004e;

		public static final int msg_intent_failed = 0x7f06004f;
		public static final int msg_loading_apps = 0x7f060050;
		public static final int msg_not_our_results = 0x7f060051;
		public static final int msg_redirect = 0x7f060052;
		public static final int msg_sbc_book_not_searchable = 0x7f060053;
		public static final int msg_sbc_failed = 0x7f060054;
		public static final int msg_sbc_no_page_returned = 0x7f060055;
		public static final int msg_sbc_page = 0x7f060056;
		public static final int msg_sbc_searching_book = 0x7f060057;
		public static final int msg_sbc_snippet_unavailable = 0x7f060058;
		public static final int msg_sbc_unknown_page = 0x7f060059;
		public static final int msg_share_explanation = 0x7f06005a;
		public static final int msg_share_subject_line = 0x7f06005b;
		public static final int msg_share_text = 0x7f06005c;
		public static final int msg_unmount_usb = 0x7f06005d;
		public static final int start_service = 0x7f06003e;
		public static final int stop_service = 0x7f06003d;
		public static final int target = 0x7f06003c;

		public static final int title_activity_newcoming = 0x7f060040;
	}

	public static final class style {
		public static final int tabTheme = 0x7f0b0000;
	}

	public static final class styleable {
		public static final int[] ViewfinderView = {

		};
		public static final int[] com_admob_android_ads_AdView = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
				0x7f010004 };
		/**
		 * <p>
		 * This symbol is the offset where the {@link R.attr#backgroundColor} attribute's value can be
		 * found in the {@link #com_admob_android_ads_AdView} array.
		 */
		public static final int com_admob_android_ads_AdView_backgroundColor = 0;
		/**
		 * <p>
		 * This symbol is the offset where the {@link R.attr#keywords} attribute's value can be found in
		 * the {@link #com_admob_android_ads_AdView} array.
		 */
		public static final int com_admob_android_ads_AdView_keywords = 3;
		/**
		 * <p>
		 * This symbol is the offset where the {@link R.attr#primaryTextColor} attribute's value can be
		 * found in the {@link #com_admob_android_ads_AdView} array.
		 */
		public static final int com_admob_android_ads_AdView_primaryTextColor = 1;

		/**
		 * <p>
		 * This symbol is the offset where the {@link R.attr#refreshInterval} attribute's value can be
		 * found in the {@link #com_admob_android_ads_AdView} array.
		 */
		public static final int com_admob_android_ads_AdView_refreshInterval = 4;
		/**
		 * <p>
		 * This symbol is the offset where the {@link R.attr#secondaryTextColor} attribute's value can be
		 * found in the {@link #com_admob_android_ads_AdView} array.
		 */
		public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
	}
}
