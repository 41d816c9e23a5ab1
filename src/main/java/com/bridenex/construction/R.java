package com.bridenex.construction;

public final class R {
	private R(){}

	public final static class drawable {
	private drawable(){}

	public static int ic_launcher_background = 2131165301;

	public static int ic_launcher_foreground = 2131165302;

	public static int splash = 2131165317;

	}

	public final static class layout {
	private layout(){}

	public static int activity_main = 2131427356;

	}

	public final static class mipmap {
	private mipmap(){}

	public static int ic_launcher = 2131492864;

	public static int ic_launcher_foreground = 2131492865;

	public static int ic_launcher_round = 2131492866;

	}

	public final static class string {
	private string(){}

	public static int app_name = 2131558428;

	public static int custom_url_scheme = 2131558455;

	public static int package_name = 2131558460;

	public static int title_activity_main = 2131558463;

	}

	public final static class style {
	private style(){}

	public static int AppTheme = 2131623941;

	public static int AppTheme_NoActionBar = 2131623942;

	public static int AppTheme_NoActionBarLaunch = 2131623943;

	}

	public final static class color {
	private color(){}

	public static int colorAccent = 2131034159;

	public static int colorPrimary = 2131034160;

	public static int colorPrimaryDark = 2131034161;

	public static int ic_launcher_background = 2131034183;

	}

	public final static class xml {
	private xml(){}

	public static int config = 2131755008;

	public static int file_paths = 2131755009;

	}

}
