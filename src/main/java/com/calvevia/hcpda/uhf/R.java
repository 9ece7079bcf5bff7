package com.calvevia.hcpda.uhf;

public final class R {
    public static final class array {
        public static final int arrFrequencyBand = 2130903040;
        public static final int arrLockAtion = 2130903041;
        public static final int arrLockMembank = 2130903042;
        public static final int arrMembank = 2130903043;
        public static final int arrPoint = 2130903044;
        public static final int arrPointCh = 2130903045;
        public static final int arrPower = 2130903046;
        public static final int arrRFLink = 2130903047;
        public static final int arrSelectMembank = 2130903048;
        public static final int arrSession = 2130903049;

        private array() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131099695;
        public static final int colorPrimary = 2131099696;
        public static final int colorPrimaryDark = 2131099697;
        public static final int control_bar_bg = 2131099698;
        public static final int help_link = 2131099745;
        public static final int item_checked_bg = 2131099748;
        public static final int list_header_bg = 2131099749;
        public static final int list_header_text = 2131099750;
        public static final int row_divider = 2131100417;
        public static final int stat_value_text = 2131100422;
        public static final int vswr_fail = 2131100431;
        public static final int vswr_pass = 2131100432;

        private color() {
        }
    }

    public static final class dimen {
        public static final int config_size = 2131165277;
        public static final int list_header_height = 2131165342;
        public static final int margin = 2131165731;
        public static final int tag_col_index = 2131165982;
        public static final int tag_col_value = 2131165983;
        public static final int tag_row_min_height = 2131165984;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131230864;
        public static final int logo_identium = 2131230874;
        public static final int rfid = 2131230947;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btClear = 2131296354;
        public static final int btExport = 2131296355;
        public static final int btLocBack = 2131296356;
        public static final int btLocClear = 2131296357;
        public static final int btLocManual = 2131296358;
        public static final int btLocStartStop = 2131296359;
        public static final int btLocateStartStop = 2131296360;
        public static final int btStartStop = 2131296361;
        public static final int bt_loc_bind = 2131296362;
        public static final int bt_loc_mode_epc = 2131296363;
        public static final int bt_loc_mode_item = 2131296364;
        public static final int bt_sort = 2131296365;
        public static final int btnGetFrequencyBand = 2131296366;
        public static final int btnGetFrequencyPoint = 2131296367;
        public static final int btnGetPower = 2131296368;
        public static final int btnGetRFLink = 2131296369;
        public static final int btnGetSession = 2131296370;
        public static final int btnKill = 2131296371;
        public static final int btnLock = 2131296372;
        public static final int btnPresetLongRange = 2131296373;
        public static final int btnRead = 2131296374;
        public static final int btnRestoreDefaults = 2131296375;
        public static final int btnSetFrequencyBand = 2131296376;
        public static final int btnSetFrequencyPoint = 2131296377;
        public static final int btnSetPower = 2131296378;
        public static final int btnSetQValue = 2131296379;
        public static final int btnSetRFLink = 2131296380;
        public static final int btnSetReservedAddr = 2131296381;
        public static final int btnSetRfMode = 2131296382;
        public static final int btnSetSession = 2131296383;
        public static final int btnSingle = 2131296384;
        public static final int btnWrite = 2131296385;
        public static final int cb2 = 2131296391;
        public static final int cb3 = 2131296392;
        public static final int cb4 = 2131296393;
        public static final int cbEPC = 2131296394;
        public static final int cbKLVLED = 2131296395;
        public static final int cbSelectKill = 2131296396;
        public static final int cbSelectLock = 2131296397;
        public static final int cbSelectRead = 2131296398;
        public static final int cbSelectWrite = 2131296399;
        public static final int cbTID = 2131296400;
        public static final int cb_ascii = 2131296401;
        public static final int cb_moreTag = 2131296402;
        public static final int cb_select_led = 2131296403;
        public static final int cb_stopTime = 2131296404;
        public static final int cb_upc_parse = 2131296405;
        public static final int cb_write_zh = 2131296406;
        public static final int connect_progress = 2131296427;
        public static final int etAddressRead = 2131296485;
        public static final int etAddressWrite = 2131296486;
        public static final int etDataRead = 2131296487;
        public static final int etDataWrite = 2131296488;
        public static final int etLenRead = 2131296489;
        public static final int etLenWrite = 2131296490;
        public static final int etLocEpc = 2131296491;
        public static final int etPWDKill = 2131296492;
        public static final int etPWDLock = 2131296493;
        public static final int etPWDRead = 2131296494;
        public static final int etPWDWrite = 2131296495;
        public static final int etReservedAddr = 2131296496;
        public static final int etReservedLen = 2131296497;
        public static final int etSelectAddress = 2131296498;
        public static final int etSelectData = 2131296499;
        public static final int etSelectLen = 2131296500;
        public static final int et_export_name = 2131296501;
        public static final int et_stopTime = 2131296502;
        public static final int item_Temperature = 2131296552;
        public static final int item_UHFVersion = 2131296553;
        public static final int item_apiVersion = 2131296554;
        public static final int item_appVersion = 2131296555;
        public static final int item_export = 2131296556;
        public static final int item_root = 2131296557;
        public static final int item_save_rf_flash = 2131296558;
        public static final int item_vswr = 2131296560;
        public static final int llReservedConfig = 2131296573;
        public static final int ll_epc = 2131296574;
        public static final int ll_loc_list = 2131296575;
        public static final int ll_loc_locate = 2131296576;
        public static final int recyclerview = 2131296696;
        public static final int rssiBarView = 2131296705;
        public static final int rv_location = 2131296706;
        public static final int spFrequencyBand = 2131296745;
        public static final int spFrequencyPoint = 2131296746;
        public static final int spLockAction = 2131296747;
        public static final int spLockBank = 2131296748;
        public static final int spMembankRead = 2131296749;
        public static final int spMembankWrite = 2131296750;
        public static final int spPower = 2131296751;
        public static final int spQValue = 2131296752;
        public static final int spRFLink = 2131296753;
        public static final int spRfMode = 2131296754;
        public static final int spSelectMembank = 2131296755;
        public static final int spSession = 2131296756;
        public static final int tabs = 2131296781;
        public static final int toolbar = 2131296816;
        public static final int tvCount = 2131296831;
        public static final int tvData = 2131296832;
        public static final int tvEPC = 2131296833;
        public static final int tvFrequencyBand = 2131296834;
        public static final int tvFrequencyPoint = 2131296835;
        public static final int tvHelpQ = 2131296836;
        public static final int tvHelpRfMode = 2131296837;
        public static final int tvHelpSession = 2131296838;
        public static final int tvID = 2131296839;
        public static final int tvLen = 2131296840;
        public static final int tvLocCount = 2131296841;
        public static final int tvLocEpc = 2131296842;
        public static final int tvLocNumber = 2131296843;
        public static final int tvLocPercent = 2131296844;
        public static final int tvLocRssi = 2131296845;
        public static final int tvLockAtion = 2131296846;
        public static final int tvLockBank = 2131296847;
        public static final int tvMembank = 2131296848;
        public static final int tvNumber = 2131296849;
        public static final int tvPWD = 2131296850;
        public static final int tvPower = 2131296851;
        public static final int tvQValue = 2131296852;
        public static final int tvRFLink = 2131296853;
        public static final int tvRfMode = 2131296854;
        public static final int tvRssi = 2131296855;
        public static final int tvSelectAddresUnit = 2131296856;
        public static final int tvSelectLenUnit = 2131296857;
        public static final int tvSelectStartAddress = 2131296858;
        public static final int tvSession = 2131296859;
        public static final int tvStartAddress = 2131296860;
        public static final int tvStartAddressWrite = 2131296861;
        public static final int tvTime = 2131296862;
        public static final int tv_ascii = 2131296863;
        public static final int tv_loc_epc = 2131296864;
        public static final int tv_loc_header = 2131296865;
        public static final int tv_loc_hint = 2131296866;
        public static final int tv_loc_id = 2131296867;
        public static final int tv_loc_item_name = 2131296868;
        public static final int tv_upc = 2131296869;
        public static final int view_pager = 2131296877;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int dialog_export = 2131492909;
        public static final int fragment_config = 2131492910;
        public static final int fragment_inventory = 2131492911;
        public static final int fragment_kill = 2131492912;
        public static final int fragment_location = 2131492913;
        public static final int fragment_lock = 2131492914;
        public static final int fragment_read = 2131492915;
        public static final int fragment_write = 2131492916;
        public static final int rv_item = 2131492976;
        public static final int rv_item_location = 2131492977;
        public static final int select = 2131492978;

        private layout() {
        }
    }

    public static final class menu {
        public static final int main = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int dingdj5 = 2131820544;

        private raw() {
        }
    }

    public static final class string {
        public static final int api = 2131886108;
        public static final int app = 2131886109;
        public static final int app_name = 2131886110;
        public static final int apply = 2131886112;
        public static final int area = 2131886113;
        public static final int areas = 2131886114;
        public static final int ascii = 2131886115;
        public static final int asses_pwd = 2131886116;
        public static final int back_to_list = 2131886117;
        public static final int band = 2131886118;
        public static final int bind = 2131886119;
        public static final int bind_empty_error = 2131886120;
        public static final int bind_item_hint = 2131886121;
        public static final int bind_item_name = 2131886122;
        public static final int bind_item_title = 2131886123;
        public static final int bind_mode_epc = 2131886124;
        public static final int bind_mode_item = 2131886125;
        public static final int bind_success = 2131886126;
        public static final int bind_unbound = 2131886127;
        public static final int cancel = 2131886141;
        public static final int cancle = 2131886142;
        public static final int check_tag = 2131886146;
        public static final int clear = 2131886147;
        public static final int config_data_mode_epc = 2131886149;
        public static final int config_data_mode_tid = 2131886150;
        public static final int config_help = 2131886151;
        public static final int config_help_q = 2131886152;
        public static final int config_help_rf_mode = 2131886153;
        public static final int config_help_session = 2131886154;
        public static final int config_section_data_mode = 2131886155;
        public static final int config_section_reserved = 2131886156;
        public static final int config_section_scene = 2131886157;
        public static final int confirm = 2131886158;
        public static final int count = 2131886159;
        public static final int daochu = 2131886160;
        public static final int data = 2131886161;
        public static final int data_length = 2131886162;
        public static final int datas = 2131886163;
        public static final int destory = 2131886164;
        public static final int epc_input_error = 2131886165;
        public static final int epc_label = 2131886166;
        public static final int exit = 2131886169;
        public static final int export_file_name_hint = 2131886170;
        public static final int export_need_storage_permission = 2131886171;
        public static final int export_success = 2131886172;
        public static final int fail = 2131886176;
        public static final int firm = 2131886177;
        public static final int firmware_ver = 2131886178;
        public static final int get_band = 2131886179;
        public static final int get_point = 2131886180;
        public static final int get_power = 2131886181;
        public static final int get_rf_link = 2131886182;
        public static final int get_session = 2131886183;
        public static final int input_address = 2131886186;
        public static final int input_epc_hint = 2131886187;
        public static final int input_length_error = 2131886188;
        public static final int inventory = 2131886189;
        public static final int killerr = 2131886191;
        public static final int klv_led = 2131886192;
        public static final int length = 2131886193;
        public static final int locate_hint = 2131886194;
        public static final int locate_search = 2131886195;
        public static final int locate_target = 2131886196;
        public static final int location = 2131886197;
        public static final int lock = 2131886198;
        public static final int lock_area = 2131886199;
        public static final int lock_type = 2131886200;
        public static final int moreTag = 2131886239;
        public static final int msg = 2131886240;
        public static final int no = 2131886303;
        public static final int nono = 2131886304;
        public static final int one = 2131886305;
        public static final int overheat_stopped = 2131886306;
        public static final int password = 2131886307;
        public static final int power = 2131886313;
        public static final int preset_done = 2131886314;
        public static final int preset_long_range = 2131886315;
        public static final int q_dynamic = 2131886316;
        public static final int q_value = 2131886317;
        public static final int read = 2131886318;
        public static final int read_byte = 2131886319;
        public static final int reserved_length = 2131886320;
        public static final int reserved_set = 2131886321;
        public static final int restore_defaults = 2131886322;
        public static final int restore_done = 2131886323;
        public static final int rf_mode = 2131886324;
        public static final int rf_mode_fallback = 2131886325;
        public static final int rf_mode_set = 2131886326;
        public static final int rssi_label = 2131886327;
        public static final int s = 2131886328;
        public static final int save_rf_flash = 2131886329;
        public static final int save_rf_flash_ok = 2131886330;
        public static final int select = 2131886335;
        public static final int serial_number = 2131886336;
        public static final int set = 2131886337;
        public static final int set_band = 2131886338;
        public static final int set_point = 2131886339;
        public static final int set_power = 2131886340;
        public static final int set_q_value = 2131886341;
        public static final int set_rf_link = 2131886342;
        public static final int set_rf_mode = 2131886343;
        public static final int set_session = 2131886344;
        public static final int set_time = 2131886345;
        public static final int show_ascii = 2131886346;
        public static final int sn = 2131886349;
        public static final int sort = 2131886350;
        public static final int start = 2131886351;
        public static final int start_addr = 2131886352;
        public static final int start_address = 2131886353;
        public static final int stop = 2131886355;
        public static final int stop_time = 2131886356;
        public static final int success = 2131886357;
        public static final int successKill = 2131886358;
        public static final int sure = 2131886359;
        public static final int tag_count = 2131886360;
        public static final int temperature = 2131886361;
        public static final int temperaturem = 2131886362;
        public static final int time = 2131886363;
        public static final int tip = 2131886364;
        public static final int tiplen = 2131886365;
        public static final int tips = 2131886366;
        public static final int title = 2131886367;
        public static final int total_count = 2131886368;
        public static final int upc = 2131886369;
        public static final int vswr = 2131886370;
        public static final int vswr_failed = 2131886371;
        public static final int vswr_freq = 2131886372;
        public static final int vswr_grade = 2131886373;
        public static final int vswr_grade_excellent = 2131886374;
        public static final int vswr_grade_fair = 2131886375;
        public static final int vswr_grade_good = 2131886376;
        public static final int vswr_grade_none = 2131886377;
        public static final int vswr_grade_poor = 2131886378;
        public static final int vswr_limit = 2131886379;
        public static final int vswr_result_fail = 2131886380;
        public static final int vswr_result_pass = 2131886381;
        public static final int vswr_result_title = 2131886382;
        public static final int vswr_rl = 2131886383;
        public static final int vswr_running = 2131886384;
        public static final int vswr_summary = 2131886385;
        public static final int vswr_value = 2131886386;
        public static final int write = 2131886387;
        public static final int write_ascii = 2131886388;
        public static final int write_byte = 2131886389;
        public static final int write_zh = 2131886390;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131951627;
        public static final int AppTheme_AppBarOverlay = 2131951628;
        public static final int AppTheme_FormButton = 2131951629;
        public static final int AppTheme_FormButtons = 2131951630;
        public static final int AppTheme_FormField = 2131951631;
        public static final int AppTheme_FormLabel = 2131951632;
        public static final int AppTheme_FormRow = 2131951633;
        public static final int AppTheme_HelpLink = 2131951634;
        public static final int AppTheme_ListHeader = 2131951635;
        public static final int AppTheme_NoActionBar = 2131951636;
        public static final int AppTheme_PopupOverlay = 2131951637;
        public static final int AppTheme_SectionDivider = 2131951638;
        public static final int AppTheme_SectionTitle = 2131951639;
        public static final int AppTheme_Splash = 2131951640;
        public static final int AppTheme_StatLabel = 2131951641;
        public static final int AppTheme_StatValue = 2131951642;
        public static final int AppTheme_TabText = 2131951643;
        public static final int AppTheme_TabText_Selected = 2131951644;

        private style() {
        }
    }

    private R() {
    }
}
