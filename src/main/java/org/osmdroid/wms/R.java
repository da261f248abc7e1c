package org.osmdroid.wms;

public final class R {
    public static final class string {
		public static final int about = 0x7f0c001c;
		public static final int about_message = 0x7f0c001d;
		public static final int app_name = 0x7f0c001e;
		public static final int base = 0x7f0c001f;
		public static final int base_nl = 0x7f0c0020;
		public static final int bing = 0x7f0c0021;
		public static final int compass = 0x7f0c0022;
		public static final int cyclemap = 0x7f0c0023;
		public static final int fiets_nl = 0x7f0c0027;
		public static final int first_fix_message = 0x7f0c0028;
		public static final int format_distance_feet = 0x7f0c0029;
		public static final int format_distance_kilometers = 0x7f0c002a;
		public static final int format_distance_meters = 0x7f0c002b;
		public static final int format_distance_miles = 0x7f0c002c;
		public static final int format_distance_nautical_miles = 0x7f0c002d;
		public static final int format_distance_only_foot = 0x7f0c002e;
		public static final int format_distance_only_kilometer = 0x7f0c002f;
		public static final int format_distance_only_meter = 0x7f0c0030;
		public static final int format_distance_only_mile = 0x7f0c0031;
		public static final int format_distance_only_nautical_mile = 0x7f0c0032;
		public static final int format_distance_value_unit = 0x7f0c0033;
		public static final int hills = 0x7f0c0034;
		public static final int map_mode = 0x7f0c0035;
		public static final int mapbox = 0x7f0c0036;
		public static final int mapnik = 0x7f0c0037;
		public static final int mapquest_aerial = 0x7f0c0038;
		public static final int mapquest_osm = 0x7f0c0039;
		public static final int my_location = 0x7f0c003a;
		public static final int offline = 0x7f0c003b;
		public static final int public_transport = 0x7f0c003c;
		public static final int roads_nl = 0x7f0c003d;
		public static final int samples = 0x7f0c003e;
		public static final int set_mode_hide_me = 0x7f0c0040;
		public static final int set_mode_offline = 0x7f0c0041;
		public static final int set_mode_online = 0x7f0c0042;
		public static final int set_mode_show_me = 0x7f0c0043;
		public static final int snapshot = 0x7f0c0044;
		public static final int states = 0x7f0c0045;
		public static final int topo = 0x7f0c0047;
		public static final int unknown = 0x7f0c0048;
		private string() {}
	}
    public static final class layout {
		public static final int bonuspack_bubble = 0x7f0a0023;
		private layout() {}
	}
    public static final class id {
		public static final int bubble_description = 0x7f070045;
		public static final int bubble_image = 0x7f070046;
		public static final int bubble_moreinfo = 0x7f070047;
		public static final int bubble_subdescription = 0x7f070048;
		public static final int bubble_title = 0x7f070049;
		private id() {}
	}
    public static final class drawable {
		public static final int bonuspack_bubble = 0x7f06005e;
		public static final int btn_moreinfo = 0x7f060063;
		public static final int center = 0x7f060068;
		public static final int ic_menu_compass = 0x7f060070;
		public static final int ic_menu_mapmode = 0x7f060071;
		public static final int ic_menu_mylocation = 0x7f060072;
		public static final int ic_menu_offline = 0x7f060073;
		public static final int marker_default = 0x7f060075;
		public static final int marker_default_focused_base = 0x7f060076;
		public static final int moreinfo_arrow = 0x7f060077;
		public static final int moreinfo_arrow_pressed = 0x7f060078;
		public static final int navto_small = 0x7f060079;
		public static final int next = 0x7f06007a;
		public static final int osm_ic_center_map = 0x7f060087;
		public static final int osm_ic_follow_me = 0x7f060088;
		public static final int osm_ic_follow_me_on = 0x7f060089;
		public static final int osm_ic_ic_map_ortho = 0x7f06008a;
		public static final int person = 0x7f06008b;
		public static final int previous = 0x7f06008c;
		public static final int round_navigation_white_48 = 0x7f06008e;
		public static final int sharp_add_black_36 = 0x7f06009a;
		public static final int sharp_remove_black_36 = 0x7f06009b;
		public static final int zoom_in = 0x7f0600a2;
		public static final int zoom_out = 0x7f0600a3;
		private drawable() {}
	}
	private R() {}
}
