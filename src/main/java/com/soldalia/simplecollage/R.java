package com.soldalia.simplecollage;

public final class R {
  private R() {}

  public static final class bool {
    public static int home_row = 2130968578;

    public static int side_panel = 2130968581;

    public static int tiles_grid = 2130968582;

    private bool() {}
  }

  public static final class color {
    public static int accent = 2131034137;

    public static int bg = 2131034146;

    public static int canvas_bg = 2131034157;

    public static int divider = 2131034204;

    public static int launcher_bg = 2131034211;

    public static int primary = 2131035054;

    public static int primary_dark = 2131035055;

    public static int primary_light = 2131035058;

    public static int text_primary = 2131035077;

    public static int text_secondary = 2131035078;

    private color() {}
  }

  public static final class dimen {
    public static int big_btn_height = 2131099730;

    public static int big_btn_text = 2131099731;

    public static int empty_side_padding = 2131099796;

    public static int home_padding = 2131099807;

    public static int save_btn_height = 2131100768;

    public static int side_panel_width = 2131100769;

    public static int tile_height = 2131100770;

    public static int tile_icon = 2131100771;

    public static int tile_width = 2131100772;

    public static int tiles_height = 2131100773;

    private dimen() {}
  }

  public static final class drawable {
    public static int badge = 2131165305;

    public static int banner_bg = 2131165306;

    public static int circle_dark = 2131165315;

    public static int circle_icon_bg = 2131165316;

    public static int ic_add_photo = 2131165322;

    public static int ic_back = 2131165324;

    public static int ic_check_circle = 2131165331;

    public static int ic_chevron = 2131165332;

    public static int ic_close = 2131165335;

    public static int ic_collage = 2131165336;

    public static int ic_contact_sheet = 2131165337;

    public static int ic_delete = 2131165338;

    public static int ic_folder = 2131165341;

    public static int ic_launcher_foreground = 2131165343;

    public static int ic_pdf = 2131165352;

    public static int ic_photos = 2131165353;

    public static int ic_print = 2131165354;

    public static int ic_rotate = 2131165355;

    public static int ic_save = 2131165356;

    public static int ic_sort = 2131165358;

    public static int ic_swap = 2131165359;

    public static int ic_tune = 2131165360;

    public static int pill = 2131165493;

    public static int tile_bg = 2131165495;

    private drawable() {}
  }

  public static final class id {
    public static int addBtn = 2131230792;

    public static int bar = 2131230814;

    public static int body = 2131230822;

    public static int bordersSwitch = 2131230823;

    public static int bottomBar = 2131230825;

    public static int btnChosen = 2131230830;

    public static int btnFill = 2131230831;

    public static int btnFit = 2131230832;

    public static int btnLabelName = 2131230833;

    public static int btnLabelNone = 2131230834;

    public static int btnLabelNum = 2131230835;

    public static int btnLandscape = 2131230836;

    public static int btnNextTo = 2131230837;

    public static int btnPortrait = 2131230838;

    public static int btnSpaceL = 2131230839;

    public static int btnSpaceM = 2131230840;

    public static int btnSpaceS = 2131230841;

    public static int buttons = 2131230843;

    public static int changeFolderBtn = 2131230856;

    public static int clearBtn = 2131230861;

    public static int content = 2131230872;

    public static int controls = 2131230876;

    public static int convertBtn = 2131230877;

    public static int doneBtn = 2131230907;

    public static int empty = 2131230926;

    public static int emptyIcon = 2131230927;

    public static int emptyText = 2131230928;

    public static int emptyTitle = 2131230929;

    public static int fileList = 2131230940;

    public static int filesBtn = 2131230941;

    public static int fitGroup = 2131230948;

    public static int folderRow = 2131230955;

    public static int folderText = 2131230956;

    public static int grid = 2131230966;

    public static int intro = 2131230991;

    public static int labelGroup = 2131230999;

    public static int layoutHint = 2131231002;

    public static int layoutList = 2131231003;

    public static int listTitle = 2131231011;

    public static int loading = 2131231013;

    public static int optionsBtn = 2131231120;

    public static int orientGroup = 2131231121;

    public static int pageLabel = 2131231127;

    public static int pager = 2131231128;

    public static int paperChips = 2131231129;

    public static int pathRow = 2131231138;

    public static int pathText = 2131231139;

    public static int permBtn = 2131231142;

    public static int permCard = 2131231143;

    public static int permPanel = 2131231144;

    public static int pickBtn = 2131231145;

    public static int places = 2131231147;

    public static int placesScroll = 2131231148;

    public static int preview = 2131231153;

    public static int recentList = 2131231159;

    public static int recentTitle = 2131231160;

    public static int root = 2131231169;

    public static int rotateSwitch = 2131231170;

    public static int saveBtn = 2131231173;

    public static int saveGroup = 2131231174;

    public static int saveTitle = 2131231175;

    public static int scroll = 2131231181;

    public static int secondBtn = 2131231196;

    public static int sortBtn = 2131231214;

    public static int spacingGroup = 2131231217;

    public static int swapBanner = 2131231241;

    public static int swapCancel = 2131231242;

    public static int swapText = 2131231243;

    public static int systemBtn = 2131231244;

    public static int tiles = 2131231277;

    public static int toolbar = 2131231283;

    public static int upBtn = 2131231303;

    public static int updateBtn = 2131231304;

    public static int updateCard = 2131231305;

    public static int updateNotes = 2131231306;

    public static int updateTitle = 2131231307;

    private id() {}
  }

  public static final class layout {
    public static int activity_editor = 2131427356;

    public static int activity_home = 2131427357;

    public static int activity_pdf = 2131427358;

    public static int activity_picker = 2131427359;

    public static int app_bar = 2131427360;

    public static int editor_buttons = 2131427377;

    public static int editor_preview = 2131427378;

    public static int item_chip = 2131427381;

    public static int sheet_options = 2131427448;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    public static int BigOutlined = 2131755307;

    public static int OptionLabel = 2131755348;

    public static int StepTitle = 2131755517;

    public static int Theme_SimpleCollage = 2131755859;

    public static int ThemeOverlay_SimpleCollage_Popup = 2131756021;

    public static int ToggleBtn = 2131756022;

    public static int Toolbar_Blue = 2131756023;

    public static int ToolbarSubtitle = 2131756024;

    public static int ToolbarTitle = 2131756025;

    private style() {}
  }
}
