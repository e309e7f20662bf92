package mb.download;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int k000=0x7f040000;
        public static final int k012=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int biology_icon=0x7f020000;
        public static final int chemistry_icon=0x7f020001;
        public static final int chinese_icon=0x7f020002;
        public static final int download_button=0x7f020003;
        public static final int download_button_press=0x7f020004;
        public static final int download_manager_bg=0x7f020005;
        public static final int download_manager_stop_button_state=0x7f020006;
        public static final int english_icon=0x7f020007;
        public static final int geography_icon=0x7f020008;
        public static final int history_icon=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int k000_000=0x7f02000b;
        public static final int k000_001=0x7f02000c;
        public static final int k000_002=0x7f02000d;
        public static final int k000_003=0x7f02000e;
        public static final int k012_000=0x7f02000f;
        public static final int k012_001=0x7f020010;
        public static final int k012_002=0x7f020011;
        public static final int k012_003=0x7f020012;
        public static final int k012_004=0x7f020013;
        public static final int math_icon=0x7f020014;
        public static final int my_progress_indeterminate_horizontal=0x7f020015;
        public static final int other_icon=0x7f020016;
        public static final int p012=0x7f020017;
        public static final int physics_icon=0x7f020018;
        public static final int political_icon=0x7f020019;
        public static final int progress0=0x7f02001a;
        public static final int progress_bar_drawable=0x7f02001b;
        public static final int progress_bg_small=0x7f02001c;
        public static final int progress_go_small=0x7f02001d;
        public static final int progressbar_indeterminate1=0x7f02001e;
        public static final int progressbar_indeterminate2=0x7f02001f;
        public static final int progressbar_indeterminate3=0x7f020020;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f070011;
        public static final int down_notify_file_name=0x7f070000;
        public static final int down_notify_view_progress=0x7f070001;
        public static final int down_notify_view_text1=0x7f070002;
        public static final int downloadFileProgressBar=0x7f070007;
        public static final int downloadToastTextView=0x7f070009;
        public static final int download_list=0x7f070004;
        public static final int fileNameTextView=0x7f070006;
        public static final int fileTypeIconImageView=0x7f070005;
        public static final int imageButton1=0x7f070016;
        public static final int imageButton_exit=0x7f070017;
        public static final int imageView1=0x7f070003;
        public static final int item_content=0x7f07000e;
        public static final int listView1=0x7f070014;
        public static final int listitem_content=0x7f07000d;
        public static final int listitem_name=0x7f07000f;
        public static final int listitem_pic=0x7f07000b;
        public static final int listitem_title=0x7f07000c;
        public static final int p012=0x7f070013;
        public static final int progressBar1=0x7f070012;
        public static final int progressTextView=0x7f070008;
        public static final int spinner2=0x7f070015;
        public static final int stopImageButton=0x7f07000a;
        public static final int text1=0x7f070010;
    }
    public static final class layout {
        public static final int down_notify_view=0x7f030000;
        public static final int download_manager=0x7f030001;
        public static final int download_manager_list=0x7f030002;
        public static final int list0=0x7f030003;
        public static final int list1=0x7f030004;
        public static final int list2=0x7f030005;
        public static final int list3=0x7f030006;
        public static final int p012=0x7f030007;
    }
    public static final class string {
        public static final int p012=0x7f050000;
    }
    public static final class style {
        public static final int TextDialog=0x7f060000;
        public static final int myTextViewStyle=0x7f060001;
    }
    public static final class styleable {
        public static final int Gallery_android_galleryItemBackground=0;
        public static final int[] Gallery=new int[]{0x0101004c};
    }
}
