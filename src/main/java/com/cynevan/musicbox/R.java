package com.cynevan.musicbox;

public final class R {
  private R() {}

  public static final class anim {
    public static int layout_fall_down = 2130772017;

    public static int layout_fall_down_item = 2130772018;

    public static int layout_from_bottom = 2130772019;

    public static int layout_from_bottom_item = 2130772020;

    private anim() {}
  }

  public static final class array {
    public static int eqvalues = 2130903040;

    private array() {}
  }

  public static final class attr {
    public static int axisColor = 2130968657;

    public static int bar_leftDrawable = 2130968690;

    public static int bar_leftDrawablePadding = 2130968691;

    public static int bar_leftDrawableSize = 2130968692;

    public static int bar_leftDrawableTint = 2130968693;

    public static int bar_leftText = 2130968694;

    public static int bar_leftTextColor = 2130968695;

    public static int bar_leftTextHint = 2130968696;

    public static int bar_leftTextSize = 2130968697;

    public static int bar_lineDrawable = 2130968698;

    public static int bar_lineMargin = 2130968699;

    public static int bar_lineSize = 2130968700;

    public static int bar_lineVisible = 2130968701;

    public static int bar_rightDrawable = 2130968702;

    public static int bar_rightDrawablePadding = 2130968703;

    public static int bar_rightDrawableSize = 2130968704;

    public static int bar_rightDrawableTint = 2130968705;

    public static int bar_rightText = 2130968706;

    public static int bar_rightTextColor = 2130968707;

    public static int bar_rightTextHint = 2130968708;

    public static int bar_rightTextSize = 2130968709;

    public static int circle_color = 2130968832;

    public static int circle_radius = 2130968833;

    public static int combinedCurveColor = 2130968937;

    public static int dragable = 2130969061;

    public static int errorColor = 2130969109;

    public static int gridLineColor = 2130969232;

    public static int image_background = 2130969292;

    public static int inputRegex = 2130969308;

    public static int isTopToBottom = 2130969317;

    public static int itb_icon = 2130969318;

    public static int itb_iconHeight = 2130969319;

    public static int itb_iconPosition = 2130969320;

    public static int itb_iconTextGap = 2130969321;

    public static int itb_iconWidth = 2130969322;

    public static int itb_padding = 2130969323;

    public static int itb_text = 2130969324;

    public static int itb_textColor = 2130969325;

    public static int itb_textSize = 2130969326;

    public static int mbar_leftDrawable = 2130969595;

    public static int mbar_leftDrawableHide = 2130969596;

    public static int mbar_leftDrawablePadding = 2130969597;

    public static int mbar_leftDrawableSize = 2130969598;

    public static int mbar_leftDrawableTint = 2130969599;

    public static int mbar_leftText = 2130969600;

    public static int mbar_leftTextColor = 2130969601;

    public static int mbar_leftTextHint = 2130969602;

    public static int mbar_leftTextSize = 2130969603;

    public static int mbar_rightDrawable = 2130969604;

    public static int mbar_rightDrawableHide = 2130969605;

    public static int mbar_rightDrawablePadding = 2130969606;

    public static int mbar_rightDrawableSize = 2130969607;

    public static int mbar_rightDrawableTint = 2130969608;

    public static int mbar_rightText = 2130969609;

    public static int mbar_rightTextColor = 2130969610;

    public static int mbar_rightTextHint = 2130969611;

    public static int mbar_rightTextSize = 2130969612;

    public static int oneLineColor = 2130969706;

    public static int progressColor = 2130969768;

    public static int progressStyle = 2130969771;

    public static int regexType = 2130969792;

    public static int scaleRatio = 2130969821;

    public static int succeedColor = 2130970047;

    public static int textColor = 2130970156;

    public static int vertical_color = 2130970310;

    public static int vsb_bg = 2130970318;

    public static int vsb_bg_radius = 2130970319;

    public static int vsb_max_progress = 2130970320;

    public static int vsb_min_progress = 2130970321;

    public static int vsb_progress = 2130970322;

    public static int vsb_progress_bg = 2130970323;

    public static int zeroLineColor = 2130970400;

    private attr() {}
  }

  public static final class color {
    public static int background = 2131099677;

    public static int black = 2131099682;

    public static int black10 = 2131099683;

    public static int black15 = 2131099684;

    public static int black20 = 2131099685;

    public static int black25 = 2131099686;

    public static int black30 = 2131099687;

    public static int black35 = 2131099688;

    public static int black40 = 2131099689;

    public static int black45 = 2131099690;

    public static int black5 = 2131099691;

    public static int black50 = 2131099692;

    public static int black55 = 2131099693;

    public static int black60 = 2131099694;

    public static int black65 = 2131099695;

    public static int black70 = 2131099696;

    public static int black75 = 2131099697;

    public static int black80 = 2131099698;

    public static int black85 = 2131099699;

    public static int black90 = 2131099700;

    public static int black95 = 2131099701;

    public static int blue = 2131099702;

    public static int btnDisableColor = 2131099713;

    public static int btnDisableTextColor = 2131099714;

    public static int colorAccent = 2131099723;

    public static int colorPrimary = 2131099724;

    public static int colorPrimaryDark = 2131099725;

    public static int color_background = 2131099726;

    public static int color_font = 2131099727;

    public static int color_logo = 2131099728;

    public static int color_main = 2131099729;

    public static int color_main_selected = 2131099730;

    public static int common_accent_color = 2131099731;

    public static int common_button_disable_color = 2131099732;

    public static int common_button_pressed_color = 2131099733;

    public static int common_cancel_text_color = 2131099734;

    public static int common_confirm_text_color = 2131099735;

    public static int common_icon_color = 2131099747;

    public static int common_line_color = 2131099748;

    public static int common_primary_color = 2131099749;

    public static int common_primary_dark_color = 2131099750;

    public static int common_text_color = 2131099751;

    public static int common_text_hint_color = 2131099752;

    public static int common_window_background_color = 2131099753;

    public static int content_text_color = 2131099754;

    public static int device_card_indicator_connected = 2131099794;

    public static int dialog_destructive = 2131099795;

    public static int eqSlider_Bgcolor = 2131099820;

    public static int flutter_ai_page_bg = 2131099823;

    public static int global_line_color = 2131099826;

    public static int global_navBack_color = 2131099827;

    public static int global_navTitle_color = 2131099828;

    public static int gold = 2131099829;

    public static int gray = 2131099830;

    public static int green = 2131099831;

    public static int greenColor = 2131099832;

    public static int kt1213_accent_blue = 2131099835;

    public static int link_text_color = 2131099836;

    public static int login_privacy_color = 2131099837;

    public static int main_color = 2131100444;

    public static int main_default_color = 2131100445;

    public static int main_selected_color = 2131100446;

    public static int main_small_color = 2131100447;

    public static int main_text_color = 2131100448;

    public static int main_title_color = 2131100449;

    public static int micSavebtn_Bgcolor = 2131100614;

    public static int mic_card_bg = 2131100615;

    public static int mic_header_bg = 2131100616;

    public static int mic_track_default = 2131100617;

    public static int mic_track_progress = 2131100618;

    public static int orange = 2131100677;

    public static int panda = 2131100678;

    public static int personal_text_color = 2131100679;

    public static int personal_userBg_color = 2131100680;

    public static int pink = 2131100682;

    public static int purple = 2131100692;

    public static int purple_200 = 2131100693;

    public static int purple_500 = 2131100694;

    public static int purple_700 = 2131100695;

    public static int red = 2131100696;

    public static int tabbar_end_color = 2131100709;

    public static int tabbar_normal_color = 2131100710;

    public static int tabbar_start_color = 2131100711;

    public static int teal_200 = 2131100712;

    public static int title_text_color = 2131100713;

    public static int transparent = 2131100716;

    public static int view_back_color = 2131100745;

    public static int view_color = 2131100746;

    public static int white = 2131100747;

    public static int white10 = 2131100748;

    public static int white15 = 2131100749;

    public static int white20 = 2131100750;

    public static int white25 = 2131100751;

    public static int white30 = 2131100752;

    public static int white35 = 2131100753;

    public static int white40 = 2131100754;

    public static int white45 = 2131100755;

    public static int white5 = 2131100756;

    public static int white50 = 2131100757;

    public static int white55 = 2131100758;

    public static int white60 = 2131100759;

    public static int white65 = 2131100760;

    public static int white70 = 2131100761;

    public static int white75 = 2131100762;

    public static int white80 = 2131100763;

    public static int white85 = 2131100764;

    public static int white90 = 2131100765;

    public static int white95 = 2131100766;

    public static int yellow = 2131100773;

    private color() {}
  }

  public static final class dimen {
    public static int button_circle_size = 2131165268;

    public static int default_icon_size = 2131165282;

    public static int default_icon_text_gap = 2131165283;

    public static int default_text_size = 2131165286;

    public static int dp_0_1 = 2131165337;

    public static int dp_0_5 = 2131165338;

    public static int dp_1 = 2131165339;

    public static int dp_10 = 2131165340;

    public static int dp_100 = 2131165341;

    public static int dp_101 = 2131165342;

    public static int dp_102 = 2131165343;

    public static int dp_103 = 2131165344;

    public static int dp_104 = 2131165345;

    public static int dp_105 = 2131165346;

    public static int dp_106 = 2131165347;

    public static int dp_107 = 2131165348;

    public static int dp_108 = 2131165349;

    public static int dp_109 = 2131165350;

    public static int dp_11 = 2131165351;

    public static int dp_110 = 2131165352;

    public static int dp_111 = 2131165353;

    public static int dp_112 = 2131165354;

    public static int dp_113 = 2131165355;

    public static int dp_114 = 2131165356;

    public static int dp_115 = 2131165357;

    public static int dp_116 = 2131165358;

    public static int dp_117 = 2131165359;

    public static int dp_118 = 2131165360;

    public static int dp_119 = 2131165361;

    public static int dp_12 = 2131165362;

    public static int dp_120 = 2131165363;

    public static int dp_121 = 2131165364;

    public static int dp_122 = 2131165365;

    public static int dp_123 = 2131165366;

    public static int dp_124 = 2131165367;

    public static int dp_125 = 2131165368;

    public static int dp_126 = 2131165369;

    public static int dp_127 = 2131165370;

    public static int dp_128 = 2131165371;

    public static int dp_129 = 2131165372;

    public static int dp_13 = 2131165373;

    public static int dp_130 = 2131165374;

    public static int dp_131 = 2131165375;

    public static int dp_132 = 2131165376;

    public static int dp_133 = 2131165377;

    public static int dp_134 = 2131165378;

    public static int dp_135 = 2131165379;

    public static int dp_136 = 2131165380;

    public static int dp_137 = 2131165381;

    public static int dp_138 = 2131165382;

    public static int dp_139 = 2131165383;

    public static int dp_14 = 2131165384;

    public static int dp_140 = 2131165385;

    public static int dp_141 = 2131165386;

    public static int dp_142 = 2131165387;

    public static int dp_143 = 2131165388;

    public static int dp_144 = 2131165389;

    public static int dp_145 = 2131165390;

    public static int dp_146 = 2131165391;

    public static int dp_147 = 2131165392;

    public static int dp_148 = 2131165393;

    public static int dp_149 = 2131165394;

    public static int dp_15 = 2131165395;

    public static int dp_150 = 2131165396;

    public static int dp_151 = 2131165397;

    public static int dp_152 = 2131165398;

    public static int dp_153 = 2131165399;

    public static int dp_154 = 2131165400;

    public static int dp_155 = 2131165401;

    public static int dp_156 = 2131165402;

    public static int dp_157 = 2131165403;

    public static int dp_158 = 2131165404;

    public static int dp_159 = 2131165405;

    public static int dp_16 = 2131165406;

    public static int dp_160 = 2131165407;

    public static int dp_161 = 2131165408;

    public static int dp_162 = 2131165409;

    public static int dp_163 = 2131165410;

    public static int dp_164 = 2131165411;

    public static int dp_165 = 2131165412;

    public static int dp_166 = 2131165413;

    public static int dp_167 = 2131165414;

    public static int dp_168 = 2131165415;

    public static int dp_169 = 2131165416;

    public static int dp_17 = 2131165417;

    public static int dp_170 = 2131165418;

    public static int dp_171 = 2131165419;

    public static int dp_172 = 2131165420;

    public static int dp_173 = 2131165421;

    public static int dp_174 = 2131165422;

    public static int dp_175 = 2131165423;

    public static int dp_176 = 2131165424;

    public static int dp_177 = 2131165425;

    public static int dp_178 = 2131165426;

    public static int dp_179 = 2131165427;

    public static int dp_18 = 2131165428;

    public static int dp_180 = 2131165429;

    public static int dp_181 = 2131165430;

    public static int dp_182 = 2131165431;

    public static int dp_183 = 2131165432;

    public static int dp_184 = 2131165433;

    public static int dp_185 = 2131165434;

    public static int dp_186 = 2131165435;

    public static int dp_187 = 2131165436;

    public static int dp_188 = 2131165437;

    public static int dp_189 = 2131165438;

    public static int dp_19 = 2131165439;

    public static int dp_190 = 2131165440;

    public static int dp_191 = 2131165441;

    public static int dp_192 = 2131165442;

    public static int dp_193 = 2131165443;

    public static int dp_194 = 2131165444;

    public static int dp_195 = 2131165445;

    public static int dp_196 = 2131165446;

    public static int dp_197 = 2131165447;

    public static int dp_198 = 2131165448;

    public static int dp_199 = 2131165449;

    public static int dp_1_5 = 2131165450;

    public static int dp_2 = 2131165451;

    public static int dp_20 = 2131165452;

    public static int dp_200 = 2131165453;

    public static int dp_201 = 2131165454;

    public static int dp_202 = 2131165455;

    public static int dp_203 = 2131165456;

    public static int dp_204 = 2131165457;

    public static int dp_205 = 2131165458;

    public static int dp_206 = 2131165459;

    public static int dp_207 = 2131165460;

    public static int dp_208 = 2131165461;

    public static int dp_209 = 2131165462;

    public static int dp_21 = 2131165463;

    public static int dp_210 = 2131165464;

    public static int dp_211 = 2131165465;

    public static int dp_212 = 2131165466;

    public static int dp_213 = 2131165467;

    public static int dp_214 = 2131165468;

    public static int dp_215 = 2131165469;

    public static int dp_216 = 2131165470;

    public static int dp_217 = 2131165471;

    public static int dp_218 = 2131165472;

    public static int dp_219 = 2131165473;

    public static int dp_22 = 2131165474;

    public static int dp_220 = 2131165475;

    public static int dp_221 = 2131165476;

    public static int dp_222 = 2131165477;

    public static int dp_223 = 2131165478;

    public static int dp_224 = 2131165479;

    public static int dp_225 = 2131165480;

    public static int dp_226 = 2131165481;

    public static int dp_227 = 2131165482;

    public static int dp_228 = 2131165483;

    public static int dp_229 = 2131165484;

    public static int dp_23 = 2131165485;

    public static int dp_230 = 2131165486;

    public static int dp_231 = 2131165487;

    public static int dp_232 = 2131165488;

    public static int dp_233 = 2131165489;

    public static int dp_234 = 2131165490;

    public static int dp_235 = 2131165491;

    public static int dp_236 = 2131165492;

    public static int dp_237 = 2131165493;

    public static int dp_238 = 2131165494;

    public static int dp_239 = 2131165495;

    public static int dp_24 = 2131165496;

    public static int dp_240 = 2131165497;

    public static int dp_241 = 2131165498;

    public static int dp_242 = 2131165499;

    public static int dp_243 = 2131165500;

    public static int dp_244 = 2131165501;

    public static int dp_245 = 2131165502;

    public static int dp_246 = 2131165503;

    public static int dp_247 = 2131165504;

    public static int dp_248 = 2131165505;

    public static int dp_249 = 2131165506;

    public static int dp_25 = 2131165507;

    public static int dp_250 = 2131165508;

    public static int dp_251 = 2131165509;

    public static int dp_252 = 2131165510;

    public static int dp_253 = 2131165511;

    public static int dp_254 = 2131165512;

    public static int dp_255 = 2131165513;

    public static int dp_256 = 2131165514;

    public static int dp_257 = 2131165515;

    public static int dp_258 = 2131165516;

    public static int dp_259 = 2131165517;

    public static int dp_26 = 2131165518;

    public static int dp_260 = 2131165519;

    public static int dp_261 = 2131165520;

    public static int dp_262 = 2131165521;

    public static int dp_263 = 2131165522;

    public static int dp_264 = 2131165523;

    public static int dp_265 = 2131165524;

    public static int dp_266 = 2131165525;

    public static int dp_267 = 2131165526;

    public static int dp_268 = 2131165527;

    public static int dp_269 = 2131165528;

    public static int dp_27 = 2131165529;

    public static int dp_270 = 2131165530;

    public static int dp_271 = 2131165531;

    public static int dp_272 = 2131165532;

    public static int dp_273 = 2131165533;

    public static int dp_274 = 2131165534;

    public static int dp_275 = 2131165535;

    public static int dp_276 = 2131165536;

    public static int dp_277 = 2131165537;

    public static int dp_278 = 2131165538;

    public static int dp_279 = 2131165539;

    public static int dp_28 = 2131165540;

    public static int dp_280 = 2131165541;

    public static int dp_281 = 2131165542;

    public static int dp_282 = 2131165543;

    public static int dp_283 = 2131165544;

    public static int dp_284 = 2131165545;

    public static int dp_285 = 2131165546;

    public static int dp_286 = 2131165547;

    public static int dp_287 = 2131165548;

    public static int dp_288 = 2131165549;

    public static int dp_289 = 2131165550;

    public static int dp_29 = 2131165551;

    public static int dp_290 = 2131165552;

    public static int dp_291 = 2131165553;

    public static int dp_292 = 2131165554;

    public static int dp_293 = 2131165555;

    public static int dp_294 = 2131165556;

    public static int dp_295 = 2131165557;

    public static int dp_296 = 2131165558;

    public static int dp_297 = 2131165559;

    public static int dp_298 = 2131165560;

    public static int dp_299 = 2131165561;

    public static int dp_2_5 = 2131165562;

    public static int dp_3 = 2131165563;

    public static int dp_30 = 2131165564;

    public static int dp_300 = 2131165565;

    public static int dp_301 = 2131165566;

    public static int dp_302 = 2131165567;

    public static int dp_303 = 2131165568;

    public static int dp_304 = 2131165569;

    public static int dp_305 = 2131165570;

    public static int dp_306 = 2131165571;

    public static int dp_307 = 2131165572;

    public static int dp_308 = 2131165573;

    public static int dp_309 = 2131165574;

    public static int dp_31 = 2131165575;

    public static int dp_310 = 2131165576;

    public static int dp_311 = 2131165577;

    public static int dp_312 = 2131165578;

    public static int dp_313 = 2131165579;

    public static int dp_314 = 2131165580;

    public static int dp_315 = 2131165581;

    public static int dp_316 = 2131165582;

    public static int dp_317 = 2131165583;

    public static int dp_318 = 2131165584;

    public static int dp_319 = 2131165585;

    public static int dp_32 = 2131165586;

    public static int dp_320 = 2131165587;

    public static int dp_321 = 2131165588;

    public static int dp_322 = 2131165589;

    public static int dp_323 = 2131165590;

    public static int dp_324 = 2131165591;

    public static int dp_325 = 2131165592;

    public static int dp_326 = 2131165593;

    public static int dp_327 = 2131165594;

    public static int dp_328 = 2131165595;

    public static int dp_329 = 2131165596;

    public static int dp_33 = 2131165597;

    public static int dp_330 = 2131165598;

    public static int dp_331 = 2131165599;

    public static int dp_332 = 2131165600;

    public static int dp_333 = 2131165601;

    public static int dp_334 = 2131165602;

    public static int dp_335 = 2131165603;

    public static int dp_336 = 2131165604;

    public static int dp_337 = 2131165605;

    public static int dp_338 = 2131165606;

    public static int dp_339 = 2131165607;

    public static int dp_34 = 2131165608;

    public static int dp_340 = 2131165609;

    public static int dp_341 = 2131165610;

    public static int dp_342 = 2131165611;

    public static int dp_343 = 2131165612;

    public static int dp_344 = 2131165613;

    public static int dp_345 = 2131165614;

    public static int dp_346 = 2131165615;

    public static int dp_347 = 2131165616;

    public static int dp_348 = 2131165617;

    public static int dp_349 = 2131165618;

    public static int dp_35 = 2131165619;

    public static int dp_350 = 2131165620;

    public static int dp_351 = 2131165621;

    public static int dp_352 = 2131165622;

    public static int dp_353 = 2131165623;

    public static int dp_354 = 2131165624;

    public static int dp_355 = 2131165625;

    public static int dp_356 = 2131165626;

    public static int dp_357 = 2131165627;

    public static int dp_358 = 2131165628;

    public static int dp_359 = 2131165629;

    public static int dp_36 = 2131165630;

    public static int dp_360 = 2131165631;

    public static int dp_365 = 2131165632;

    public static int dp_37 = 2131165633;

    public static int dp_370 = 2131165634;

    public static int dp_38 = 2131165635;

    public static int dp_39 = 2131165636;

    public static int dp_3_5 = 2131165637;

    public static int dp_4 = 2131165638;

    public static int dp_40 = 2131165639;

    public static int dp_400 = 2131165640;

    public static int dp_41 = 2131165641;

    public static int dp_410 = 2131165642;

    public static int dp_42 = 2131165643;

    public static int dp_422 = 2131165644;

    public static int dp_43 = 2131165645;

    public static int dp_44 = 2131165646;

    public static int dp_45 = 2131165647;

    public static int dp_46 = 2131165648;

    public static int dp_47 = 2131165649;

    public static int dp_472 = 2131165650;

    public static int dp_48 = 2131165651;

    public static int dp_49 = 2131165652;

    public static int dp_4_5 = 2131165653;

    public static int dp_5 = 2131165654;

    public static int dp_50 = 2131165655;

    public static int dp_500 = 2131165656;

    public static int dp_51 = 2131165657;

    public static int dp_52 = 2131165658;

    public static int dp_53 = 2131165659;

    public static int dp_54 = 2131165660;

    public static int dp_55 = 2131165661;

    public static int dp_56 = 2131165662;

    public static int dp_57 = 2131165663;

    public static int dp_58 = 2131165664;

    public static int dp_59 = 2131165665;

    public static int dp_6 = 2131165666;

    public static int dp_60 = 2131165667;

    public static int dp_600 = 2131165668;

    public static int dp_61 = 2131165669;

    public static int dp_62 = 2131165670;

    public static int dp_63 = 2131165671;

    public static int dp_64 = 2131165672;

    public static int dp_640 = 2131165673;

    public static int dp_65 = 2131165674;

    public static int dp_66 = 2131165675;

    public static int dp_67 = 2131165676;

    public static int dp_68 = 2131165677;

    public static int dp_69 = 2131165678;

    public static int dp_7 = 2131165679;

    public static int dp_70 = 2131165680;

    public static int dp_71 = 2131165681;

    public static int dp_72 = 2131165682;

    public static int dp_720 = 2131165683;

    public static int dp_73 = 2131165684;

    public static int dp_74 = 2131165685;

    public static int dp_75 = 2131165686;

    public static int dp_76 = 2131165687;

    public static int dp_77 = 2131165688;

    public static int dp_78 = 2131165689;

    public static int dp_79 = 2131165690;

    public static int dp_8 = 2131165691;

    public static int dp_80 = 2131165692;

    public static int dp_81 = 2131165693;

    public static int dp_82 = 2131165694;

    public static int dp_83 = 2131165695;

    public static int dp_84 = 2131165696;

    public static int dp_85 = 2131165697;

    public static int dp_86 = 2131165698;

    public static int dp_87 = 2131165699;

    public static int dp_88 = 2131165700;

    public static int dp_89 = 2131165701;

    public static int dp_9 = 2131165702;

    public static int dp_90 = 2131165703;

    public static int dp_91 = 2131165704;

    public static int dp_92 = 2131165705;

    public static int dp_93 = 2131165706;

    public static int dp_94 = 2131165707;

    public static int dp_95 = 2131165708;

    public static int dp_96 = 2131165709;

    public static int dp_97 = 2131165710;

    public static int dp_98 = 2131165711;

    public static int dp_99 = 2131165712;

    public static int dp_m_1 = 2131165713;

    public static int dp_m_10 = 2131165714;

    public static int dp_m_12 = 2131165715;

    public static int dp_m_2 = 2131165716;

    public static int dp_m_20 = 2131165717;

    public static int dp_m_30 = 2131165718;

    public static int dp_m_5 = 2131165719;

    public static int dp_m_60 = 2131165720;

    public static int dp_m_8 = 2131165721;

    public static int nickname_content_spacing = 2131166584;

    public static int sp_10 = 2131166607;

    public static int sp_11 = 2131166608;

    public static int sp_12 = 2131166609;

    public static int sp_13 = 2131166610;

    public static int sp_14 = 2131166611;

    public static int sp_15 = 2131166612;

    public static int sp_16 = 2131166613;

    public static int sp_17 = 2131166614;

    public static int sp_18 = 2131166615;

    public static int sp_19 = 2131166616;

    public static int sp_20 = 2131166617;

    public static int sp_21 = 2131166618;

    public static int sp_22 = 2131166619;

    public static int sp_23 = 2131166620;

    public static int sp_24 = 2131166621;

    public static int sp_25 = 2131166622;

    public static int sp_28 = 2131166623;

    public static int sp_30 = 2131166624;

    public static int sp_32 = 2131166625;

    public static int sp_34 = 2131166626;

    public static int sp_36 = 2131166627;

    public static int sp_38 = 2131166628;

    public static int sp_40 = 2131166629;

    public static int sp_42 = 2131166630;

    public static int sp_48 = 2131166631;

    public static int sp_6 = 2131166632;

    public static int sp_7 = 2131166633;

    public static int sp_8 = 2131166634;

    public static int sp_9 = 2131166635;

    private dimen() {}
  }

  public static final class drawable {
    public static int ai_gif = 2131230840;

    public static int alert_back_color_white = 2131230841;

    public static int arrows_right_ic = 2131230842;

    public static int arrows_right_icon = 2131230843;

    public static int bg_device_banner = 2131230849;

    public static int bg_dialog_card = 2131230850;

    public static int bg_eq_gain_dialog = 2131230851;

    public static int bg_eq_scroll_track = 2131230852;

    public static int bg_item_check = 2131230853;

    public static int bg_kt1213_segment_selected = 2131230854;

    public static int bg_kt1213_segment_unselected = 2131230855;

    public static int bg_mic_card = 2131230856;

    public static int bg_mic_header = 2131230857;

    public static int bg_qrcode_auth_dialog = 2131230858;

    public static int bg_qrcode_white = 2131230859;

    public static int bg_scan_frame = 2131230860;

    public static int bg_slider_progress_horizontal = 2131230861;

    public static int btn_connect_bg_disable = 2131230866;

    public static int btn_connect_bg_enable = 2131230867;

    public static int button_circle_selector = 2131230872;

    public static int button_normal = 2131230889;

    public static int button_pressed = 2131230890;

    public static int circular_icon = 2131230891;

    public static int countdown_color_selector = 2131230911;

    public static int countdown_selector = 2131230912;

    public static int dah8972_mode_badge = 2131230913;

    public static int device_adc_offset_line_icon = 2131230919;

    public static int device_add_floating_bg = 2131230920;

    public static int device_border_line_icon = 2131230921;

    public static int device_eq_save_bg = 2131230922;

    public static int device_scan_item_bg = 2131230923;

    public static int device_sound_mode_selected = 2131230924;

    public static int dialog_background = 2131230925;

    public static int dialog_forced_update_background = 2131230926;

    public static int edit_text_background = 2131230927;

    public static int eq_setting_main_bg = 2131230930;

    public static int fast_ll = 2131230931;

    public static int fast_pc = 2131230932;

    public static int general_button_disabled = 2131230936;

    public static int general_button_enabled = 2131230937;

    public static int horizontal_progress_default = 2131230940;

    public static int horizontal_progress_drawable = 2131230941;

    public static int horizontal_progress_left = 2131230942;

    public static int horizontal_progress_right = 2131230943;

    public static int ic_add = 2131230944;

    public static int ic_agree_normal = 2131230945;

    public static int ic_agree_selected = 2131230946;

    public static int ic_ai_entrance = 2131230947;

    public static int ic_back = 2131230950;

    public static int ic_back_image = 2131230951;

    public static int ic_default_avatar = 2131230960;

    public static int ic_delete_trash = 2131230961;

    public static int ic_device_enc = 2131230962;

    public static int ic_device_eq = 2131230963;

    public static int ic_device_eq_selected = 2131230964;

    public static int ic_device_info = 2131230965;

    public static int ic_device_link = 2131230966;

    public static int ic_device_manufacturer = 2131230967;

    public static int ic_device_mic = 2131230968;

    public static int ic_device_mic_line = 2131230969;

    public static int ic_device_mic_normal = 2131230970;

    public static int ic_device_model = 2131230971;

    public static int ic_device_normal = 2131230972;

    public static int ic_device_normal_en = 2131230973;

    public static int ic_device_ota = 2131230974;

    public static int ic_device_reset = 2131230975;

    public static int ic_device_reset_normal = 2131230976;

    public static int ic_device_selected = 2131230977;

    public static int ic_device_selector = 2131230978;

    public static int ic_device_tab_eq_normal = 2131230979;

    public static int ic_device_tab_eq_selected = 2131230980;

    public static int ic_device_tab_eq_selector = 2131230981;

    public static int ic_device_tab_instructions_normal = 2131230982;

    public static int ic_device_tab_instructions_selected = 2131230983;

    public static int ic_device_tab_instructions_selector = 2131230984;

    public static int ic_device_tab_mic_normal = 2131230985;

    public static int ic_device_tab_mic_selected = 2131230986;

    public static int ic_device_tab_mic_selector = 2131230987;

    public static int ic_device_tab_multi_normal = 2131230988;

    public static int ic_device_tab_multi_selected = 2131230989;

    public static int ic_device_tab_multi_selector = 2131230990;

    public static int ic_device_tab_ota_normal = 2131230991;

    public static int ic_device_tab_ota_selected = 2131230992;

    public static int ic_device_tab_ota_selector = 2131230993;

    public static int ic_device_tab_set_normal = 2131230994;

    public static int ic_device_tab_set_selected = 2131230995;

    public static int ic_device_tab_set_selector = 2131230996;

    public static int ic_device_tab_warm_normal = 2131230997;

    public static int ic_device_thumbe = 2131230998;

    public static int ic_device_unselected = 2131230999;

    public static int ic_device_use = 2131231000;

    public static int ic_device_use_en = 2131231001;

    public static int ic_device_version = 2131231002;

    public static int ic_dialog_close = 2131231003;

    public static int ic_eq_gain_thumb = 2131231004;

    public static int ic_eq_listen_cn = 2131231005;

    public static int ic_eq_listen_en = 2131231006;

    public static int ic_eq_listening_cn = 2131231007;

    public static int ic_eq_listening_en = 2131231008;

    public static int ic_eq_setting_huatiao = 2131231009;

    public static int ic_eq_useing = 2131231010;

    public static int ic_eq_waitting = 2131231011;

    public static int ic_failed = 2131231014;

    public static int ic_fast_ll = 2131231015;

    public static int ic_fast_pc = 2131231016;

    public static int ic_home_eq = 2131231017;

    public static int ic_home_guide = 2131231018;

    public static int ic_home_mic = 2131231019;

    public static int ic_home_more = 2131231020;

    public static int ic_home_multi = 2131231021;

    public static int ic_home_selected = 2131231022;

    public static int ic_home_selector = 2131231023;

    public static int ic_home_text = 2131231024;

    public static int ic_home_unselected = 2131231025;

    public static int ic_info_brand = 2131231026;

    public static int ic_info_manufacturer = 2131231027;

    public static int ic_info_model = 2131231028;

    public static int ic_info_product_name = 2131231029;

    public static int ic_input_delete = 2131231030;

    public static int ic_launcher_background = 2131231032;

    public static int ic_launcher_foreground = 2131231033;

    public static int ic_like_normal = 2131231034;

    public static int ic_like_selected = 2131231035;

    public static int ic_loading = 2131231036;

    public static int ic_login_mobile = 2131231037;

    public static int ic_login_wechat = 2131231038;

    public static int ic_mine_arrow = 2131231042;

    public static int ic_mine_selected = 2131231043;

    public static int ic_mine_selector = 2131231044;

    public static int ic_mine_share = 2131231045;

    public static int ic_mine_unselected = 2131231046;

    public static int ic_mine_uploadimage = 2131231047;

    public static int ic_mine_version = 2131231048;

    public static int ic_multi_back = 2131231054;

    public static int ic_multi_center = 2131231055;

    public static int ic_multi_speaker = 2131231056;

    public static int ic_non_os = 2131231057;

    public static int ic_notification = 2131231058;

    public static int ic_password_off = 2131231059;

    public static int ic_password_on = 2131231060;

    public static int ic_privacy_policy = 2131231061;

    public static int ic_product_band = 2131231062;

    public static int ic_product_name = 2131231063;

    public static int ic_qr_login = 2131231064;

    public static int ic_scan_bormal = 2131231065;

    public static int ic_scan_device = 2131231066;

    public static int ic_scan_qr = 2131231067;

    public static int ic_scan_selected = 2131231068;

    public static int ic_share = 2131231070;

    public static int ic_slow_ll = 2131231071;

    public static int ic_slow_pc = 2131231072;

    public static int ic_success = 2131231073;

    public static int ic_switch_off = 2131231074;

    public static int ic_switch_on = 2131231075;

    public static int ic_thumb = 2131231076;

    public static int ic_user_agreement = 2131231077;

    public static int icon = 2131231078;

    public static int icon_browse_normal = 2131231079;

    public static int icon_browse_selected = 2131231080;

    public static int icon_collect_normal = 2131231081;

    public static int icon_collect_selected = 2131231082;

    public static int icon_comment_normal = 2131231083;

    public static int icon_device_battery_full = 2131231084;

    public static int icon_device_battery_half = 2131231085;

    public static int icon_device_battery_low = 2131231086;

    public static int icon_device_cinema_mode = 2131231087;

    public static int icon_device_game_mode = 2131231088;

    public static int icon_device_model = 2131231089;

    public static int icon_device_music_mode = 2131231090;

    public static int icon_device_name = 2131231091;

    public static int icon_device_version = 2131231092;

    public static int icon_eq_play = 2131231093;

    public static int icon_eq_save = 2131231094;

    public static int icon_eq_use = 2131231095;

    public static int icon_gain_scale = 2131231096;

    public static int icon_left_arrow = 2131231097;

    public static int icon_like_normal = 2131231098;

    public static int icon_like_selected = 2131231099;

    public static int icon_mic_gain = 2131231100;

    public static int icon_mine_collect = 2131231101;

    public static int icon_mine_like = 2131231102;

    public static int icon_mine_share = 2131231103;

    public static int icon_number_delete = 2131231104;

    public static int icon_report_normal = 2131231105;

    public static int icon_report_selected = 2131231106;

    public static int icon_right_arrow = 2131231107;

    public static int icon_scale = 2131231108;

    public static int icon_setting = 2131231109;

    public static int input_delete_ic = 2131231110;

    public static int lanchscreen_image = 2131231111;

    public static int login_button_background = 2131231112;

    public static int login_wechat_ic = 2131231113;

    public static int mbar_setting_bg_selector = 2131231136;

    public static int mic_progress_track_horizontal = 2131231137;

    public static int mic_progress_track_vertical = 2131231138;

    public static int mic_progress_vertical_drawable = 2131231139;

    public static int non_os = 2131231178;

    public static int number_key_bg = 2131231192;

    public static int number_key_bg2 = 2131231193;

    public static int ota_button_check_firmware = 2131231194;

    public static int ota_button_upgrade = 2131231195;

    public static int password_off_ic = 2131231196;

    public static int password_on_ic = 2131231197;

    public static int placeholder_image = 2131231202;

    public static int progress_bar = 2131231204;

    public static int progress_bar_purple = 2131231205;

    public static int progress_eq_gain_vertical_drawable = 2131231206;

    public static int progress_vertical_drawable = 2131231207;

    public static int round_back_24dp = 2131231245;

    public static int round_back_4dp = 2131231246;

    public static int round_back_8dp = 2131231247;

    public static int round_back_blue_24dp = 2131231248;

    public static int round_back_cc_8dp = 2131231249;

    public static int rounded_back_8dp = 2131231250;

    public static int rounded_back_blue_8dp = 2131231251;

    public static int rounded_back_gray_8dp = 2131231252;

    public static int rounded_back_purple_17dp = 2131231253;

    public static int rounded_back_purple_24dp = 2131231254;

    public static int rounded_back_purple_8dp = 2131231255;

    public static int rounded_border = 2131231256;

    public static int rounded_button_background = 2131231257;

    public static int rounded_button_background_solid = 2131231258;

    public static int rounded_corners_background = 2131231259;

    public static int rounded_image_11dp = 2131231260;

    public static int rounded_image_16dp = 2131231261;

    public static int settings = 2131231264;

    public static int shape_circle_border = 2131231265;

    public static int shape_gray_dot = 2131231266;

    public static int shape_green_dot = 2131231267;

    public static int slider_circle = 2131231269;

    public static int slow_ll = 2131231270;

    public static int slow_pc = 2131231271;

    public static int splash_background = 2131231272;

    public static int umeng_socialize_wxwork = 2131231314;

    public static int user_header_default = 2131231315;

    public static int volume_progress_bg = 2131231316;

    public static int white_border_button = 2131231317;

    private drawable() {}
  }

  public static final class id {
    public static int actions_container = 2131296327;

    public static int adc_eq_row = 2131296329;

    public static int adc_eq_value = 2131296330;

    public static int add_device_icon = 2131296332;

    public static int add_device_text = 2131296333;

    public static int arrow_icon = 2131296353;

    public static int avatar_icon = 2131296365;

    public static int background_image = 2131296367;

    public static int banner_image = 2131296368;

    public static int banner_image_view = 2131296369;

    public static int banner_title = 2131296370;

    public static int banner_view_pager = 2131296371;

    public static int barcode_view = 2131296372;

    public static int battery_icon = 2131296375;

    public static int battery_value = 2131296376;

    public static int bottom = 2131296384;

    public static int bottom_navigation = 2131296390;

    public static int bp1532_mic_current_volume = 2131296405;

    public static int bp1532_mic_gain_seekbar = 2131296406;

    public static int bp1532_module_container = 2131296407;

    public static int bp1532_row_label = 2131296408;

    public static int bp1532_row_level_high = 2131296409;

    public static int bp1532_row_level_low = 2131296410;

    public static int bp1532_row_level_mid = 2131296411;

    public static int bp1532_sound_mode_section = 2131296412;

    public static int bp1532_tab_next = 2131296413;

    public static int bp1532_tab_prev = 2131296414;

    public static int bp1532_tab_title = 2131296415;

    public static int btnCancel = 2131296421;

    public static int btnContainer = 2131296422;

    public static int btnUpdate = 2131296423;

    public static int btn_bind = 2131296425;

    public static int btn_cancel = 2131296426;

    public static int btn_check_firmware = 2131296427;

    public static int btn_confirm = 2131296428;

    public static int btn_delete = 2131296429;

    public static int btn_delete_account = 2131296430;

    public static int btn_like = 2131296431;

    public static int btn_login = 2131296432;

    public static int btn_logout = 2131296433;

    public static int btn_reply = 2131296434;

    public static int btn_report = 2131296435;

    public static int btn_reset_passwd = 2131296436;

    public static int btn_save = 2131296437;

    public static int btn_scan_ble = 2131296438;

    public static int btn_signup = 2131296442;

    public static int btn_start_upgrade = 2131296443;

    public static int button_container = 2131296446;

    public static int button_section = 2131296447;

    public static int center_view = 2131296460;

    public static int check_new_firmware = 2131296464;

    public static int chinese = 2131296467;

    public static int clickableArea = 2131296471;

    public static int clickable_area = 2131296472;

    public static int container = 2131296482;

    public static int contentText = 2131296485;

    public static int content_frame = 2131296486;

    public static int count = 2131296493;

    public static int custom_eq_chart = 2131296501;

    public static int custom_eq_search_bar = 2131296502;

    public static int cv_bind_countdown = 2131296504;

    public static int cv_register_countdown = 2131296505;

    public static int dah8972_banner_content = 2131296506;

    public static int dah8972_connection_mode = 2131296507;

    public static int dah8972_device_name = 2131296508;

    public static int dah8972_enc_switch = 2131296509;

    public static int dah8972_mic_current_volume = 2131296510;

    public static int dah8972_mic_eq_entry = 2131296511;

    public static int dah8972_mic_eq_summary = 2131296512;

    public static int dah8972_mic_gain_seekbar = 2131296513;

    public static int dah8972_mic_mute_switch = 2131296514;

    public static int dah8972_module_container = 2131296515;

    public static int dah8972_monitor_switch = 2131296516;

    public static int dah8972_panel_container = 2131296517;

    public static int dah8972_row_effect_drc = 2131296518;

    public static int dah8972_row_effect_label = 2131296519;

    public static int dah8972_row_effect_off = 2131296520;

    public static int dah8972_row_effect_spatial = 2131296521;

    public static int dah8972_row_effect_vb = 2131296522;

    public static int dah8972_sound_mode_cinema = 2131296523;

    public static int dah8972_sound_mode_custom = 2131296524;

    public static int dah8972_sound_mode_game = 2131296525;

    public static int dah8972_sound_mode_mic = 2131296526;

    public static int dah8972_sound_mode_music = 2131296527;

    public static int dah8972_sound_mode_section = 2131296528;

    public static int dah8972_tab_next = 2131296529;

    public static int dah8972_tab_prev = 2131296530;

    public static int dah8972_tab_title = 2131296531;

    public static int dah8972_toggle_description = 2131296532;

    public static int dah8972_toggle_image = 2131296533;

    public static int dah8972_toggle_title = 2131296534;

    public static int description_text = 2131296543;

    public static int device_add_floating_button = 2131296549;

    public static int device_control_tabbar = 2131296550;

    public static int device_default_tab_eq = 2131296551;

    public static int device_default_tab_instructions = 2131296552;

    public static int device_default_tab_mic = 2131296553;

    public static int device_default_tab_multi = 2131296554;

    public static int device_default_tab_set = 2131296555;

    public static int device_default_tabbar = 2131296556;

    public static int device_eq_description = 2131296557;

    public static int device_eq_item_root = 2131296558;

    public static int device_eq_normal_cn = 2131296559;

    public static int device_eq_normal_en = 2131296560;

    public static int device_eq_share_title = 2131296561;

    public static int device_eq_word_count = 2131296562;

    public static int device_home_container = 2131296563;

    public static int device_home_content = 2131296564;

    public static int device_image = 2131296565;

    public static int device_mic_settings = 2131296566;

    public static int device_name = 2131296567;

    public static int device_status = 2131296568;

    public static int dialog_band_index = 2131296569;

    public static int dialog_btn_cancel = 2131296570;

    public static int dialog_btn_ok = 2131296571;

    public static int dialog_eq_hsv = 2131296573;

    public static int dialog_eq_scroll_indicator = 2131296574;

    public static int dialog_eq_scroll_thumb = 2131296575;

    public static int dialog_filter_value = 2131296576;

    public static int dialog_freq_control = 2131296577;

    public static int dialog_gain_control = 2131296578;

    public static int dialog_gain_value = 2131296579;

    public static int dialog_link = 2131296580;

    public static int dialog_message = 2131296581;

    public static int dialog_q_control = 2131296585;

    public static int dialog_title = 2131296586;

    public static int dynamic_option_layout = 2131296604;

    public static int dynamic_option_layout_2 = 2131296605;

    public static int dynamic_option_layout_3 = 2131296606;

    public static int dynamic_option_title = 2131296607;

    public static int effect_search_bar = 2131296615;

    public static int email_mobile_btn_save = 2131296617;

    public static int email_mobile_code = 2131296618;

    public static int email_mobile_countdown = 2131296619;

    public static int email_mobile_number = 2131296620;

    public static int enc_switch_image = 2131296623;

    public static int english = 2131296627;

    public static int eq_browse_operation = 2131296631;

    public static int eq_class_tabbar = 2131296632;

    public static int eq_coll_operation = 2131296633;

    public static int eq_comment_operation = 2131296634;

    public static int eq_hsv = 2131296635;

    public static int eq_like_operation = 2131296636;

    public static int eq_operation_image = 2131296637;

    public static int eq_operation_text = 2131296638;

    public static int eq_pager = 2131296639;

    public static int eq_report_operation = 2131296640;

    public static int eq_scroll_indicator = 2131296641;

    public static int eq_scroll_thumb = 2131296642;

    public static int eq_search_button = 2131296643;

    public static int eq_search_input = 2131296644;

    public static int eq_set_instructions_text = 2131296645;

    public static int et_angle = 2131296647;

    public static int et_bind_code = 2131296648;

    public static int et_bind_phone = 2131296649;

    public static int et_bl_angle = 2131296650;

    public static int et_br_angle = 2131296651;

    public static int et_c_angle = 2131296652;

    public static int et_l_angle = 2131296653;

    public static int et_lep_angle = 2131296654;

    public static int et_login_password = 2131296655;

    public static int et_login_username = 2131296656;

    public static int et_r_angle = 2131296657;

    public static int et_register_code = 2131296658;

    public static int et_register_email = 2131296659;

    public static int et_register_password1 = 2131296660;

    public static int et_register_password2 = 2131296661;

    public static int et_reply_content = 2131296662;

    public static int et_sl_angle = 2131296663;

    public static int et_sr_angle = 2131296664;

    public static int feedback_company_name = 2131296669;

    public static int feedback_copy = 2131296670;

    public static int feedback_email_label = 2131296671;

    public static int feedback_email_value = 2131296672;

    public static int feedback_qq_label = 2131296673;

    public static int feedback_qq_value = 2131296674;

    public static int filter_recycler_view = 2131296682;

    public static int fl_scan_frame = 2131296689;

    public static int gain_seekbar_container = 2131296698;

    public static int general_dialog_first_btn = 2131296699;

    public static int general_dialog_layout = 2131296700;

    public static int general_dialog_message = 2131296701;

    public static int general_dialog_secound_btn = 2131296702;

    public static int general_dialog_title = 2131296703;

    public static int grid = 2131296710;

    public static int grid_function = 2131296711;

    public static int image_chart = 2131296737;

    public static int imgview_left = 2131296750;

    public static int imgview_right = 2131296751;

    public static int imv_delete = 2131296756;

    public static int item_arrow = 2131296763;

    public static int item_audition_icon = 2131296764;

    public static int item_audition_text = 2131296765;

    public static int item_dynamic_image = 2131296766;

    public static int item_eq = 2131296767;

    public static int item_guide = 2131296768;

    public static int item_mic = 2131296769;

    public static int item_more = 2131296770;

    public static int item_multi = 2131296771;

    public static int item_name = 2131296772;

    public static int item_save_icon = 2131296773;

    public static int item_text = 2131296774;

    public static int ivArrow = 2131296776;

    public static int iv_agreement_check = 2131296777;

    public static int iv_ai_promo_banner = 2131296778;

    public static int iv_ai_promo_close = 2131296779;

    public static int iv_ai_promo_experience = 2131296780;

    public static int iv_avatar = 2131296781;

    public static int iv_checked = 2131296782;

    public static int iv_close = 2131296783;

    public static int iv_grid_icon = 2131296784;

    public static int iv_icon = 2131296785;

    public static int iv_info_icon = 2131296786;

    public static int iv_item_select = 2131296787;

    public static int iv_login_logo = 2131296788;

    public static int iv_login_qr = 2131296789;

    public static int iv_login_wechat = 2131296790;

    public static int iv_menu_icon = 2131296791;

    public static int iv_qrcode = 2131296793;

    public static int iv_qrcode_close = 2131296794;

    public static int iv_recent_device_image = 2131296795;

    public static int iv_row_arrow = 2131296796;

    public static int iv_row_icon = 2131296797;

    public static int iv_scan_device_icon = 2131296798;

    public static int iv_scan_selected = 2131296799;

    public static int kt1213_mic_current_volume = 2131296803;

    public static int kt1213_module_container = 2131296804;

    public static int kt1213_panel_container = 2131296805;

    public static int kt1213_row_label = 2131296806;

    public static int kt1213_row_minus = 2131296807;

    public static int kt1213_row_plus = 2131296808;

    public static int kt1213_row_segment_left = 2131296809;

    public static int kt1213_row_segment_right = 2131296810;

    public static int kt1213_row_slider = 2131296811;

    public static int kt1213_row_slider_max = 2131296812;

    public static int kt1213_row_slider_min = 2131296813;

    public static int kt1213_row_switch_image = 2131296814;

    public static int kt1213_row_value = 2131296815;

    public static int kt1213_sound_mode_section = 2131296816;

    public static int kt1213_tab_next = 2131296817;

    public static int kt1213_tab_prev = 2131296818;

    public static int kt1213_tab_title = 2131296819;

    public static int kt1213_vsb_main_mic = 2131296820;

    public static int kt_adc_offset = 2131296821;

    public static int label_filter = 2131296822;

    public static int label_freq = 2131296823;

    public static int label_gain = 2131296824;

    public static int label_q = 2131296825;

    public static int language_recycler_view = 2131296827;

    public static int layout_audition = 2131296830;

    public static int layout_device_status = 2131296831;

    public static int layout_input = 2131296832;

    public static int layout_recent_device = 2131296833;

    public static int layout_recent_status = 2131296834;

    public static int layout_save = 2131296836;

    public static int left = 2131296838;

    public static int left_image = 2131296840;

    public static int left_text = 2131296841;

    public static int list_section = 2131296851;

    public static int listview_eq = 2131296852;

    public static int ll_agreement = 2131296853;

    public static int ll_login_body = 2131296855;

    public static int ll_login_other = 2131296856;

    public static int ll_qrcode_auth_container = 2131296857;

    public static int loading = 2131296858;

    public static int loading_image = 2131296859;

    public static int loading_text = 2131296860;

    public static int login_out = 2131296862;

    public static int logo_image = 2131296863;

    public static int mic_set_instructions_text = 2131296896;

    public static int micpb_left = 2131296897;

    public static int micpb_right = 2131296898;

    public static int mine_center_class = 2131296900;

    public static int mine_center_class_image = 2131296901;

    public static int mine_center_class_item = 2131296902;

    public static int mine_center_class_text = 2131296903;

    public static int mine_email_set = 2131296904;

    public static int mine_language_set = 2131296905;

    public static int mine_like_content = 2131296906;

    public static int mine_like_time = 2131296907;

    public static int mine_mobile_set = 2131296908;

    public static int mine_password_set = 2131296909;

    public static int mine_share_eq_device_name = 2131296910;

    public static int mobile = 2131296912;

    public static int mobile_login_btn = 2131296913;

    public static int mode_switch_image = 2131296914;

    public static int module_adc_eq = 2131296915;

    public static int module_common_switch = 2131296916;

    public static int module_common_text_right_text = 2131296917;

    public static int module_common_text_text = 2131296918;

    public static int module_common_text_title = 2131296919;

    public static int module_monitor_switch = 2131296920;

    public static int more_set_instructions_text = 2131296928;

    public static int more_title = 2131296929;

    public static int multi_effect_container = 2131296953;

    public static int name = 2131296955;

    public static int news_content = 2131296969;

    public static int news_image = 2131296970;

    public static int news_nickname = 2131296971;

    public static int news_recycler_view = 2131296972;

    public static int news_title = 2131296973;

    public static int nonnull = 2131296978;

    public static int number = 2131296985;

    public static int payV2 = 2131297019;

    public static int payWx = 2131297020;

    public static int pb_qrcode_loading = 2131297021;

    public static int personal_avatar = 2131297025;

    public static int personal_info_section = 2131297026;

    public static int personal_left_text = 2131297027;

    public static int personal_list_section = 2131297028;

    public static int personal_right_image = 2131297029;

    public static int personal_right_text = 2131297030;

    public static int product_icon_iv = 2131297038;

    public static int progress = 2131297039;

    public static int progress_bar_upgrade = 2131297041;

    public static int progress_left = 2131297044;

    public static int progress_right = 2131297045;

    public static int protocol_dialog_agree = 2131297046;

    public static int protocol_dialog_content = 2131297047;

    public static int protocol_dialog_disagree = 2131297048;

    public static int protocol_dialog_layout = 2131297049;

    public static int protocol_dialog_link = 2131297050;

    public static int protocol_dialog_title = 2131297051;

    public static int recyclerView = 2131297057;

    public static int recycler_adc_view = 2131297058;

    public static int recycler_view = 2131297060;

    public static int recycler_view_adc_eq_share = 2131297061;

    public static int recycler_view_eq_custom = 2131297062;

    public static int recycler_view_eq_normal = 2131297063;

    public static int recycler_view_eq_online = 2131297064;

    public static int recycler_view_eq_share = 2131297065;

    public static int recycler_view_kt1213_effect = 2131297066;

    public static int report_eq_name = 2131297068;

    public static int report_eq_title = 2131297069;

    public static int report_reason_description = 2131297070;

    public static int report_reason_text = 2131297071;

    public static int report_reason_type = 2131297072;

    public static int report_reason_word_count = 2131297073;

    public static int report_submit_btn = 2131297074;

    public static int reverb_seekbar_container = 2131297077;

    public static int reverb_switch_image = 2131297078;

    public static int right = 2131297081;

    public static int right_image = 2131297084;

    public static int right_layout = 2131297085;

    public static int right_layout_image_view = 2131297086;

    public static int right_text = 2131297088;

    public static int row_brand = 2131297094;

    public static int row_device_info = 2131297095;

    public static int row_device_link = 2131297096;

    public static int row_device_ota = 2131297097;

    public static int row_device_reset = 2131297098;

    public static int row_manufacturer = 2131297100;

    public static int row_model = 2131297101;

    public static int row_product_name = 2131297102;

    public static int rv_device_grid = 2131297104;

    public static int rv_scan_device_grid = 2131297105;

    public static int rv_test = 2131297106;

    public static int save_eq_btn = 2131297107;

    public static int sb_eq_setting = 2131297111;

    public static int sb_gain_0 = 2131297112;

    public static int sb_gain_1 = 2131297113;

    public static int sb_gain_2 = 2131297114;

    public static int sb_gain_3 = 2131297115;

    public static int sb_gain_4 = 2131297116;

    public static int sb_gain_5 = 2131297117;

    public static int sb_gain_6 = 2131297118;

    public static int sb_gain_7 = 2131297119;

    public static int sb_global_gain = 2131297120;

    public static int sb_manufacture = 2131297121;

    public static int sb_mic_setting = 2131297122;

    public static int sb_model = 2131297123;

    public static int sb_product_brand = 2131297124;

    public static int sb_product_name = 2131297125;

    public static int sb_q_0 = 2131297126;

    public static int sb_q_1 = 2131297127;

    public static int sb_q_2 = 2131297128;

    public static int sb_q_3 = 2131297129;

    public static int sb_q_4 = 2131297130;

    public static int sb_q_5 = 2131297131;

    public static int sb_q_6 = 2131297132;

    public static int sb_q_7 = 2131297133;

    public static int sb_reset_default = 2131297134;

    public static int sb_version = 2131297135;

    public static int section_recycler_view = 2131297154;

    public static int section_title = 2131297155;

    public static int setting_button_section = 2131297161;

    public static int setting_list_section = 2131297162;

    public static int setting_login_out = 2131297163;

    public static int setting_un_register = 2131297164;

    public static int share_adc_eq_author = 2131297165;

    public static int share_adc_eq_browse_operation = 2131297166;

    public static int share_adc_eq_coll_operation = 2131297167;

    public static int share_adc_eq_comment_operation = 2131297168;

    public static int share_adc_eq_description = 2131297169;

    public static int share_adc_eq_image = 2131297170;

    public static int share_adc_eq_like_operation = 2131297171;

    public static int share_adc_eq_report_operation = 2131297172;

    public static int share_adc_eq_time = 2131297173;

    public static int share_adc_eq_title = 2131297174;

    public static int share_eq_author = 2131297175;

    public static int share_eq_browse_operation = 2131297176;

    public static int share_eq_coll_operation = 2131297177;

    public static int share_eq_comment_operation = 2131297178;

    public static int share_eq_description = 2131297179;

    public static int share_eq_image = 2131297180;

    public static int share_eq_like_operation = 2131297181;

    public static int share_eq_listen = 2131297182;

    public static int share_eq_report_operation = 2131297183;

    public static int share_eq_setting_author = 2131297184;

    public static int share_eq_setting_description = 2131297185;

    public static int share_eq_setting_info = 2131297186;

    public static int share_eq_setting_time = 2131297187;

    public static int share_eq_time = 2131297188;

    public static int share_eq_title = 2131297189;

    public static int sound_track_control = 2131297208;

    public static int sound_track_left_label = 2131297209;

    public static int sound_track_right_label = 2131297210;

    public static int sound_track_seekbar = 2131297211;

    public static int sound_track_title = 2131297212;

    public static int speaker_position_container = 2131297217;

    public static int splashbg = 2131297220;

    public static int swipeRefreshLayout = 2131297250;

    public static int swipe_adc_eq_share_refresh_layout = 2131297251;

    public static int swipe_adc_refresh_layout = 2131297252;

    public static int swipe_eq_online_refresh_layout = 2131297253;

    public static int swipe_eq_share_refresh_layout = 2131297254;

    public static int swipe_refresh_layout = 2131297255;

    public static int switchImageView = 2131297256;

    public static int switchTitle = 2131297257;

    public static int tabItemText = 2131297259;

    public static int tab_device = 2131297261;

    public static int tab_home = 2131297262;

    public static int tab_mine = 2131297263;

    public static int titleText = 2131297301;

    public static int title_text = 2131297303;

    public static int titlebar = 2131297304;

    public static int top = 2131297308;

    public static int tv_agreement_text = 2131297329;

    public static int tv_collapse = 2131297330;

    public static int tv_comment_input = 2131297331;

    public static int tv_connection_status = 2131297332;

    public static int tv_content = 2131297333;

    public static int tv_current_version = 2131297335;

    public static int tv_current_version_label = 2131297336;

    public static int tv_empty_state = 2131297337;

    public static int tv_gain_0 = 2131297338;

    public static int tv_gain_1 = 2131297339;

    public static int tv_gain_2 = 2131297340;

    public static int tv_gain_3 = 2131297341;

    public static int tv_gain_4 = 2131297342;

    public static int tv_gain_5 = 2131297343;

    public static int tv_gain_6 = 2131297344;

    public static int tv_gain_7 = 2131297345;

    public static int tv_gain_max = 2131297346;

    public static int tv_gain_min = 2131297347;

    public static int tv_gain_value = 2131297348;

    public static int tv_grid_title = 2131297349;

    public static int tv_info_label = 2131297352;

    public static int tv_info_value = 2131297353;

    public static int tv_item_name = 2131297354;

    public static int tv_key_0 = 2131297355;

    public static int tv_key_1 = 2131297356;

    public static int tv_key_2 = 2131297357;

    public static int tv_key_3 = 2131297358;

    public static int tv_key_4 = 2131297359;

    public static int tv_key_5 = 2131297360;

    public static int tv_key_6 = 2131297361;

    public static int tv_key_7 = 2131297362;

    public static int tv_key_8 = 2131297363;

    public static int tv_key_9 = 2131297364;

    public static int tv_key_cancel = 2131297365;

    public static int tv_key_dot = 2131297366;

    public static int tv_key_negative = 2131297367;

    public static int tv_key_ok = 2131297368;

    public static int tv_language_name = 2131297369;

    public static int tv_latest_version = 2131297370;

    public static int tv_login_forget = 2131297371;

    public static int tv_menu_title = 2131297372;

    public static int tv_message = 2131297373;

    public static int tv_mic_gain_setting = 2131297374;

    public static int tv_more = 2131297375;

    public static int tv_nickname = 2131297376;

    public static int tv_ota_warning = 2131297377;

    public static int tv_q_0 = 2131297378;

    public static int tv_q_1 = 2131297379;

    public static int tv_q_2 = 2131297380;

    public static int tv_q_3 = 2131297381;

    public static int tv_q_4 = 2131297382;

    public static int tv_q_5 = 2131297383;

    public static int tv_q_6 = 2131297384;

    public static int tv_q_7 = 2131297385;

    public static int tv_qrcode_refresh = 2131297386;

    public static int tv_qrcode_status = 2131297387;

    public static int tv_recent_device_name = 2131297388;

    public static int tv_recent_device_status = 2131297389;

    public static int tv_recent_prefix = 2131297390;

    public static int tv_result = 2131297391;

    public static int tv_row_status = 2131297392;

    public static int tv_row_title = 2131297393;

    public static int tv_scan_album = 2131297394;

    public static int tv_scan_device_name = 2131297395;

    public static int tv_scan_empty = 2131297396;

    public static int tv_scan_flash = 2131297397;

    public static int tv_send = 2131297398;

    public static int tv_sound_mode_game = 2131297399;

    public static int tv_sound_mode_mic = 2131297400;

    public static int tv_sound_mode_music = 2131297401;

    public static int tv_sound_mode_original = 2131297402;

    public static int tv_sound_mode_surround = 2131297403;

    public static int tv_state = 2131297404;

    public static int tv_time = 2131297405;

    public static int tv_tips = 2131297406;

    public static int tv_title = 2131297407;

    public static int tv_type_cancel = 2131297408;

    public static int tv_type_ok = 2131297409;

    public static int tv_upgrade_progress = 2131297411;

    public static int tv_username = 2131297412;

    public static int txtview_left = 2131297422;

    public static int txtview_right = 2131297423;

    public static int type_section_recycler_view = 2131297424;

    public static int un_register = 2131297443;

    public static int update_cancel_btn = 2131297448;

    public static int update_now_btn = 2131297449;

    public static int usb_device_is_need_update = 2131297450;

    public static int usb_ota_info = 2131297451;

    public static int usb_ota_progress = 2131297452;

    public static int usb_ota_result = 2131297453;

    public static int usb_ota_start_btn = 2131297454;

    public static int usb_ota_warming = 2131297455;

    public static int use_icon = 2131297457;

    public static int user_avatar = 2131297458;

    public static int user_head_iv = 2131297459;

    public static int user_info_container = 2131297460;

    public static int user_info_section = 2131297461;

    public static int user_nickname = 2131297462;

    public static int view_band_index = 2131297466;

    public static int view_filter_value = 2131297468;

    public static int view_freq_control = 2131297469;

    public static int view_gain_value = 2131297470;

    public static int view_item = 2131297471;

    public static int view_left = 2131297472;

    public static int view_login = 2131297473;

    public static int view_mask = 2131297474;

    public static int view_q_control = 2131297477;

    public static int view_recent_bottom_indicator = 2131297478;

    public static int view_recent_status_dot = 2131297479;

    public static int view_scan_line = 2131297480;

    public static int view_status_dot = 2131297481;

    public static int volume_dialog = 2131297490;

    public static int vsb_adc_offset = 2131297491;

    public static int vsb_adc_offset_1 = 2131297492;

    public static int vsb_adc_offset_2 = 2131297493;

    public static int webView = 2131297494;

    private id() {}
  }

  public static final class integer {
    public static int activity_anim_duration = 2131361794;

    public static int sms_code_length = 2131361866;

    public static int window_anim_duration = 2131361869;

    private integer() {}
  }

  public static final class layout {
    public static int activity_customeq = 2131492892;

    public static int activity_device_home = 2131492893;

    public static int activity_device_scan = 2131492894;

    public static int activity_eqcomment_list = 2131492895;

    public static int activity_eqsetting = 2131492896;

    public static int activity_main = 2131492897;

    public static int activity_privacy_protocol = 2131492898;

    public static int activity_qrcode_scan = 2131492899;

    public static int activity_user_account = 2131492900;

    public static int activity_user_protocol = 2131492901;

    public static int banner_image_item = 2131492902;

    public static int base_activity = 2131492903;

    public static int custom_eq_searchbar = 2131492907;

    public static int deivce_use_instructions_fragment = 2131492908;

    public static int device_adc_eq_setting_activity = 2131492924;

    public static int device_adc_kt_eq_setting_activity = 2131492925;

    public static int device_adc_share_eq_fragment = 2131492926;

    public static int device_adc_share_eq_setting_activity = 2131492927;

    public static int device_adc_share_kt_eq_setting_activity = 2131492928;

    public static int device_add_custom_eq = 2131492929;

    public static int device_add_item = 2131492930;

    public static int device_ai_effects_activity = 2131492931;

    public static int device_battery_status = 2131492932;

    public static int device_bp1532_eq_setting_activity = 2131492933;

    public static int device_bp1532_mic_set_fragment = 2131492934;

    public static int device_bp1532_panel_eq = 2131492935;

    public static int device_bp1532_row_level = 2131492936;

    public static int device_custom_eq_fragment = 2131492937;

    public static int device_dac_filter_activity = 2131492938;

    public static int device_dac_filter_item = 2131492939;

    public static int device_dah8972_banner_content = 2131492940;

    public static int device_dah8972_home_title = 2131492941;

    public static int device_dah8972_mic_set_fragment = 2131492942;

    public static int device_dah8972_mic_toggle_row = 2131492943;

    public static int device_dah8972_panel_params = 2131492944;

    public static int device_dah8972_params_activity = 2131492945;

    public static int device_dah8972_row_effect = 2131492946;

    public static int device_dah8972_sound_mode_section = 2131492947;

    public static int device_default_activity = 2131492948;

    public static int device_device_fragment = 2131492949;

    public static int device_eq_class_fragment = 2131492950;

    public static int device_eq_item = 2131492951;

    public static int device_eq_setting_activity = 2131492952;

    public static int device_eq_share_set = 2131492953;

    public static int device_home_activity = 2131492954;

    public static int device_kt1213_adc_eq_setting_activity = 2131492955;

    public static int device_kt1213_effect_fragment = 2131492956;

    public static int device_kt1213_effect_item = 2131492957;

    public static int device_kt1213_eq_setting_activity = 2131492958;

    public static int device_kt1213_mic_set_fragment = 2131492959;

    public static int device_kt1213_panel_eq = 2131492960;

    public static int device_kt1213_panel_list = 2131492961;

    public static int device_kt1213_row_segment = 2131492962;

    public static int device_kt1213_row_slider = 2131492963;

    public static int device_kt1213_row_stepper = 2131492964;

    public static int device_kt1213_row_switch = 2131492965;

    public static int device_kt1213_sound_mode_section = 2131492966;

    public static int device_kt_eq_setting_activity = 2131492967;

    public static int device_kt_mic_set_fragment = 2131492968;

    public static int device_list_fragment = 2131492969;

    public static int device_list_item = 2131492970;

    public static int device_mic_set_fragment = 2131492971;

    public static int device_micsetting_activity = 2131492972;

    public static int device_normal_eq_fragment = 2131492973;

    public static int device_normal_name = 2131492974;

    public static int device_online_eq_fragment = 2131492975;

    public static int device_ota_activity = 2131492976;

    public static int device_ota_device_activity = 2131492977;

    public static int device_scan_item = 2131492978;

    public static int device_set_activity = 2131492979;

    public static int device_set_fragment = 2131492980;

    public static int device_share_eq_fragment = 2131492981;

    public static int device_share_eq_setting_activity = 2131492982;

    public static int device_share_kt_eq_setting_activity = 2131492983;

    public static int dialog_ai_promo = 2131492984;

    public static int dialog_angle_input = 2131492985;

    public static int dialog_device_info = 2131492986;

    public static int dialog_eq_gain_edit = 2131492987;

    public static int dialog_filter_type_picker = 2131492988;

    public static int dialog_forced_update = 2131492992;

    public static int dialog_general = 2131492993;

    public static int dialog_general_loading = 2131492994;

    public static int dialog_loading = 2131492999;

    public static int dialog_qrcode_auth = 2131493000;

    public static int dialog_reply = 2131493001;

    public static int dynamic_option_layout = 2131493002;

    public static int eqitem_layout = 2131493003;

    public static int fragment_multi_effect = 2131493005;

    public static int home_banner_item = 2131493006;

    public static int home_more_news_list = 2131493007;

    public static int home_news_fragment = 2131493008;

    public static int home_type_section = 2131493009;

    public static int item_adc_share_eq = 2131493013;

    public static int item_banner_item = 2131493014;

    public static int item_comment = 2131493015;

    public static int item_comment_footer = 2131493016;

    public static int item_device_function = 2131493017;

    public static int item_device_home_grid = 2131493018;

    public static int item_device_home_menu = 2131493019;

    public static int item_device_home_row = 2131493020;

    public static int item_device_info_row = 2131493021;

    public static int item_eq_operation = 2131493032;

    public static int item_general_cell = 2131493033;

    public static int item_information_cell = 2131493034;

    public static int item_language_type = 2131493035;

    public static int item_layout = 2131493036;

    public static int item_mine_center_class = 2131493037;

    public static int item_mine_like = 2131493038;

    public static int item_mine_share_eq_group_header = 2131493039;

    public static int item_news_item = 2131493040;

    public static int item_personal_information = 2131493041;

    public static int item_reply = 2131493042;

    public static int item_share_eq = 2131493043;

    public static int login_for_mobile_activity = 2131493070;

    public static int main_tabbar_activity = 2131493078;

    public static int main_web_activity = 2131493079;

    public static int mine_adc_share_eq_fragment = 2131493094;

    public static int mine_app_setting_activity = 2131493095;

    public static int mine_bind_phone_activity = 2131493096;

    public static int mine_effect_list_activity = 2131493097;

    public static int mine_feedback_activity = 2131493098;

    public static int mine_forgot_password_activity = 2131493099;

    public static int mine_language_activity = 2131493100;

    public static int mine_like_activity = 2131493101;

    public static int mine_login_activity = 2131493102;

    public static int mine_mine_fragment = 2131493103;

    public static int mine_personal_activity = 2131493104;

    public static int mine_register_activity = 2131493105;

    public static int mine_set_email_mobile_activity = 2131493106;

    public static int mine_setting_activity = 2131493107;

    public static int mine_share_eq_activity = 2131493108;

    public static int mine_share_eq_fragment = 2131493109;

    public static int module_common_switch = 2131493110;

    public static int module_common_text_text = 2131493111;

    public static int module_common_text_text_item_layout = 2131493112;

    public static int module_mic_indicator = 2131493113;

    public static int module_mode_config = 2131493114;

    public static int module_reverb = 2131493115;

    public static int module_speaker_position = 2131493116;

    public static int number_dialog_view = 2131493164;

    public static int old_activity_main = 2131493165;

    public static int ota_dialog_custom = 2131493166;

    public static int pay_main = 2131493167;

    public static int protocol_dialog = 2131493185;

    public static int report_eq_activity = 2131493186;

    public static int sound_track_control = 2131493191;

    public static int splash = 2131493192;

    public static int view_msettingbar = 2131493207;

    public static int view_state_tips = 2131493208;

    public static int view_wp_toast = 2131493209;

    private layout() {}
  }

  public static final class menu {
    public static int menu_device_default_tabbar = 2131623936;

    public static int menu_device_set_tabbar = 2131623937;

    public static int menu_main_tabbar = 2131623938;

    private menu() {}
  }

  public static final class mipmap {
    public static int ai_advertisement_en = 2131689472;

    public static int ai_advertisement_zh = 2131689473;

    public static int ai_dialog_close = 2131689474;

    public static int ai_experience_en = 2131689475;

    public static int ai_experience_zh = 2131689476;

    public static int arrows_right_ic = 2131689477;

    public static int bg_ai_audio = 2131689478;

    public static int directory_mode = 2131689480;

    public static int file_mode = 2131689481;

    public static int ic_ai_entrance = 2131689482;

    public static int ic_checked = 2131689483;

    public static int ic_checked2 = 2131689484;

    public static int ic_launcher = 2131689485;

    public static int ic_launcher_round = 2131689486;

    public static int ic_unchecked = 2131689487;

    public static int icon_app_setting = 2131689491;

    public static int icon_back = 2131689492;

    public static int icon_bottom_arrow = 2131689493;

    public static int icon_device_eq_setting = 2131689494;

    public static int icon_device_manu = 2131689495;

    public static int icon_device_model = 2131689496;

    public static int icon_device_name = 2131689497;

    public static int icon_device_type = 2131689498;

    public static int icon_device_version = 2131689499;

    public static int icon_ear = 2131689500;

    public static int icon_logo = 2131689501;

    public static int icon_logo_01 = 2131689502;

    public static int icon_mic_setting = 2131689503;

    public static int icon_not_login = 2131689504;

    public static int icon_reset_default = 2131689505;

    public static int icon_right_arrow = 2131689506;

    public static int icon_setting = 2131689507;

    public static int icon_top_arrow = 2131689508;

    private mipmap() {}
  }

  public static final class string {
    public static int about = 2131886107;

    public static int action_settings = 2131886108;

    public static int activity_main = 2131886109;

    public static int activity_usb_ota_demo = 2131886110;

    public static int activity_usb_ota_tools = 2131886111;

    public static int adc_eq_save_also_custom = 2131886112;

    public static int adc_eq_set_params_first = 2131886113;

    public static int adc_output = 2131886114;

    public static int adc_volume = 2131886115;

    public static int additional_info = 2131886116;

    public static int agreement_not_checked = 2131886117;

    public static int agreement_privacy_Check = 2131886118;

    public static int agreement_privacy_Guidelines = 2131886119;

    public static int agreement_privacy_dis = 2131886120;

    public static int agreement_privacy_ok = 2131886121;

    public static int agreement_privacy_text = 2131886122;

    public static int agreement_text = 2131886123;

    public static int ai_generate_entrance = 2131886124;

    public static int alert_cancel = 2131886125;

    public static int alert_ok = 2131886126;

    public static int app_copyright = 2131886131;

    public static int app_name = 2131886132;

    public static int app_noti_check = 2131886133;

    public static int app_noti_iknow = 2131886134;

    public static int app_noti_updata = 2131886135;

    public static int app_setting = 2131886136;

    public static int app_share = 2131886137;

    public static int app_version = 2131886138;

    public static int app_welcome_text = 2131886139;

    public static int audio_all = 2131886141;

    public static int audio_channel_test = 2131886142;

    public static int audio_left = 2131886143;

    public static int audio_left_channel = 2131886144;

    public static int audio_right = 2131886145;

    public static int audio_right_channel = 2131886146;

    public static int audio_tab_name = 2131886147;

    public static int audiochannel_test_tips = 2131886148;

    public static int author_name = 2131886149;

    public static int base_info = 2131886151;

    public static int bind_phone_sure = 2131886152;

    public static int bind_phone_title = 2131886153;

    public static int birthday_not_set = 2131886154;

    public static int ble_bluetooth_off = 2131886155;

    public static int ble_permission_required = 2131886156;

    public static int bp1532_density = 2131886162;

    public static int bp1532_eq_global_gain = 2131886163;

    public static int bp1532_game_level = 2131886164;

    public static int bp1532_game_level_high = 2131886165;

    public static int bp1532_game_level_low = 2131886166;

    public static int bp1532_game_level_mid = 2131886167;

    public static int bp1532_mic_title = 2131886168;

    public static int bp1532_module_eq = 2131886169;

    public static int bp1532_module_game = 2131886170;

    public static int bp1532_module_spatial = 2131886171;

    public static int bp1532_module_virtual_bass = 2131886172;

    public static int camera_permission = 2131886180;

    public static int cancel = 2131886181;

    public static int cancle = 2131886182;

    public static int check_again_firmware = 2131886186;

    public static int check_new_firmware = 2131886187;

    public static int check_version = 2131886188;

    public static int clear = 2131886189;

    public static int comment_button_title = 2131886191;

    public static int comment_cancel = 2131886192;

    public static int comment_collapse = 2131886193;

    public static int comment_confirm = 2131886194;

    public static int comment_delete = 2131886195;

    public static int comment_delete_confirm = 2131886196;

    public static int comment_delete_failed = 2131886197;

    public static int comment_delete_processing = 2131886198;

    public static int comment_delete_success = 2131886199;

    public static int comment_delete_title = 2131886200;

    public static int comment_just_now = 2131886201;

    public static int comment_like_cancel_failed = 2131886202;

    public static int comment_like_cancel_success = 2131886203;

    public static int comment_like_failed = 2131886204;

    public static int comment_like_success = 2131886205;

    public static int comment_load_more = 2131886206;

    public static int comment_me = 2131886207;

    public static int comment_network_error = 2131886208;

    public static int comment_processing = 2131886209;

    public static int comment_reply = 2131886210;

    public static int comment_report = 2131886211;

    public static int comment_send = 2131886212;

    public static int comment_send_failed = 2131886213;

    public static int comment_send_success = 2131886214;

    public static int common_code_error_hint = 2131886215;

    public static int common_code_input_hint = 2131886216;

    public static int common_code_send = 2131886217;

    public static int common_code_send_hint = 2131886218;

    public static int common_email_input_hint = 2131886219;

    public static int common_email_or_mobile_input_hint = 2131886220;

    public static int common_password_input_error = 2131886237;

    public static int common_phone_input_hint = 2131886238;

    public static int confirm = 2131886241;

    public static int connected = 2131886242;

    public static int copy = 2131886243;

    public static int copy_message_success = 2131886244;

    public static int copy_message_tisp = 2131886245;

    public static int copy_right = 2131886246;

    public static int copyed = 2131886248;

    public static int copyright = 2131886249;

    public static int current_ota_file = 2131886250;

    public static int current_ota_folder = 2131886251;

    public static int current_ota_progress = 2131886252;

    public static int current_version = 2131886253;

    public static int custom = 2131886254;

    public static int custom_eq_hints = 2131886255;

    public static int custom_eq_setting = 2131886256;

    public static int custom_title_too_short = 2131886257;

    public static int dac_output = 2131886258;

    public static int dac_volume = 2131886259;

    public static int dah8972_dac_gain = 2131886260;

    public static int dah8972_effect_algo = 2131886261;

    public static int dah8972_effect_algo_drc = 2131886262;

    public static int dah8972_effect_algo_off = 2131886263;

    public static int dah8972_effect_algo_spatial = 2131886264;

    public static int dah8972_effect_algo_vb = 2131886265;

    public static int dah8972_enc = 2131886266;

    public static int dah8972_enc_description = 2131886267;

    public static int dah8972_eq_mode_class = 2131886268;

    public static int dah8972_eq_mode_county = 2131886269;

    public static int dah8972_eq_mode_jazz = 2131886270;

    public static int dah8972_eq_mode_normal = 2131886271;

    public static int dah8972_eq_mode_pop = 2131886272;

    public static int dah8972_eq_mode_rock = 2131886273;

    public static int dah8972_home_cinema = 2131886274;

    public static int dah8972_home_custom_eq = 2131886275;

    public static int dah8972_home_game = 2131886276;

    public static int dah8972_home_mic = 2131886277;

    public static int dah8972_home_music = 2131886278;

    public static int dah8972_latency_game = 2131886279;

    public static int dah8972_latency_mode = 2131886280;

    public static int dah8972_latency_music = 2131886281;

    public static int dah8972_mic_card_title = 2131886282;

    public static int dah8972_mic_eq = 2131886283;

    public static int dah8972_mic_eq_summary = 2131886284;

    public static int dah8972_mic_gain = 2131886285;

    public static int dah8972_mic_mute = 2131886286;

    public static int dah8972_mic_mute_description = 2131886287;

    public static int dah8972_mic_save_hint = 2131886288;

    public static int dah8972_module_eq = 2131886289;

    public static int dah8972_module_params = 2131886290;

    public static int dah8972_monitor = 2131886291;

    public static int dah8972_monitor_description = 2131886292;

    public static int dah8972_params_title = 2131886293;

    public static int deivce_eq_delected = 2131886295;

    public static int deivce_eq_save_choose_content = 2131886296;

    public static int deivce_loading_tips = 2131886297;

    public static int delete_account = 2131886298;

    public static int delete_account_content = 2131886299;

    public static int delete_device_confirm = 2131886300;

    public static int delete_device_title = 2131886301;

    public static int device_adc = 2131886302;

    public static int device_add_device_item = 2131886303;

    public static int device_add_eq_item = 2131886304;

    public static int device_cache = 2131886305;

    public static int device_click_add = 2131886306;

    public static int device_connect = 2131886307;

    public static int device_connecting = 2131886308;

    public static int device_content_status = 2131886309;

    public static int device_dac = 2131886310;

    public static int device_dac_filter_title = 2131886311;

    public static int device_dac_work_mode = 2131886312;

    public static int device_deleted = 2131886313;

    public static int device_eq_add_custom = 2131886314;

    public static int device_eq_class_custom = 2131886315;

    public static int device_eq_class_default = 2131886316;

    public static int device_eq_class_online = 2131886317;

    public static int device_eq_class_share = 2131886318;

    public static int device_eq_getting = 2131886319;

    public static int device_eq_getting_failed = 2131886320;

    public static int device_eq_getting_success = 2131886321;

    public static int device_eq_no_preset = 2131886322;

    public static int device_eq_save_choose_custom = 2131886323;

    public static int device_eq_save_choose_device = 2131886324;

    public static int device_eq_save_choose_normal = 2131886325;

    public static int device_eq_save_choose_title = 2131886326;

    public static int device_eq_search_button = 2131886327;

    public static int device_eq_search_title = 2131886328;

    public static int device_eq_setting = 2131886329;

    public static int device_eq_share = 2131886330;

    public static int device_eq_share_online = 2131886331;

    public static int device_eq_share_tips = 2131886332;

    public static int device_factory_reset = 2131886333;

    public static int device_factory_reset_no = 2131886334;

    public static int device_factory_reset_tips = 2131886335;

    public static int device_factory_reset_yes = 2131886336;

    public static int device_fetching_product_info = 2131886337;

    public static int device_filter_fast_ll = 2131886338;

    public static int device_filter_fast_pc = 2131886339;

    public static int device_filter_mode_title = 2131886340;

    public static int device_filter_non_os = 2131886341;

    public static int device_filter_slow_ll = 2131886342;

    public static int device_filter_slow_pc = 2131886343;

    public static int device_home_banner_desc = 2131886344;

    public static int device_home_banner_subtitle_en = 2131886345;

    public static int device_home_banner_title = 2131886346;

    public static int device_home_bp1532_mode = 2131886347;

    public static int device_home_connected = 2131886348;

    public static int device_home_device_info = 2131886349;

    public static int device_home_menu_eq = 2131886350;

    public static int device_home_menu_instructions = 2131886351;

    public static int device_home_menu_mic = 2131886352;

    public static int device_home_menu_more = 2131886353;

    public static int device_home_menu_multi = 2131886354;

    public static int device_home_menu_text = 2131886355;

    public static int device_home_not_connected = 2131886356;

    public static int device_home_recent_title = 2131886357;

    public static int device_home_unknown_device = 2131886358;

    public static int device_info = 2131886359;

    public static int device_info_title = 2131886360;

    public static int device_info_view_hint = 2131886361;

    public static int device_instruction_eq = 2131886362;

    public static int device_instruction_mic = 2131886363;

    public static int device_instruction_more = 2131886364;

    public static int device_invalid_input = 2131886365;

    public static int device_link = 2131886366;

    public static int device_link_status_connected = 2131886367;

    public static int device_link_status_link = 2131886368;

    public static int device_link_status_unauth = 2131886369;

    public static int device_link_status_unlink = 2131886370;

    public static int device_list_title = 2131886371;

    public static int device_manufacturer = 2131886372;

    public static int device_mic_noise_title = 2131886373;

    public static int device_mic_setting = 2131886374;

    public static int device_model = 2131886375;

    public static int device_multi_reset = 2131886376;

    public static int device_normal_eq_cn_name = 2131886377;

    public static int device_normal_eq_en_name = 2131886378;

    public static int device_normal_eq_name_annotation = 2131886379;

    public static int device_normal_eq_name_empty = 2131886380;

    public static int device_ota_failed = 2131886381;

    public static int device_ota_usb_connection_failed = 2131886382;

    public static int device_out_put_height = 2131886383;

    public static int device_out_put_low = 2131886384;

    public static int device_out_put_mode = 2131886385;

    public static int device_recent_empty = 2131886386;

    public static int device_recent_format = 2131886387;

    public static int device_recent_prefix = 2131886388;

    public static int device_reset_default = 2131886389;

    public static int device_save_eqsetting_failed = 2131886390;

    public static int device_save_eqsetting_success = 2131886391;

    public static int device_scan_ble_scan = 2131886392;

    public static int device_scan_ble_scanning = 2131886393;

    public static int device_scan_ble_waiting = 2131886394;

    public static int device_scan_empty = 2131886395;

    public static int device_scan_title = 2131886396;

    public static int device_set_normal_eq_name = 2131886397;

    public static int device_share_eq_description = 2131886398;

    public static int device_share_eq_title = 2131886399;

    public static int device_sound_control = 2131886400;

    public static int device_spec_setting = 2131886401;

    public static int device_tab_eq = 2131886402;

    public static int device_tab_instructions = 2131886403;

    public static int device_tab_mic = 2131886404;

    public static int device_tab_multi = 2131886405;

    public static int device_tab_ota = 2131886406;

    public static int device_tab_set = 2131886407;

    public static int device_unauthorized = 2131886408;

    public static int device_unknown_ble_cache = 2131886409;

    public static int device_version = 2131886410;

    public static int different_passwd = 2131886411;

    public static int disconnected = 2131886412;

    public static int effect_add_custom_item = 2131886413;

    public static int effect_new_custom_name = 2131886414;

    public static int effect_search_empty = 2131886415;

    public static int effect_search_hint = 2131886416;

    public static int email_code_title = 2131886417;

    public static int email_reset_title = 2131886418;

    public static int email_signup_title = 2131886419;

    public static int empty_string = 2131886420;

    public static int eq_save = 2131886421;

    public static int eq_setting_custom = 2131886422;

    public static int eq_setting_default = 2131886423;

    public static int eq_setting_highpass = 2131886424;

    public static int eq_setting_lowpass = 2131886425;

    public static int eq_setting_tips = 2131886426;

    public static int eq_unsaved_back_goback = 2131886427;

    public static int eq_unsaved_back_message = 2131886428;

    public static int eq_unsaved_back_title = 2131886429;

    public static int error_device_no_permission = 2131886431;

    public static int error_device_not_connected = 2131886432;

    public static int error_no_usb_authorized = 2131886434;

    public static int error_no_usb_permission = 2131886435;

    public static int faq = 2131886443;

    public static int feedback_email = 2131886444;

    public static int feedback_name = 2131886445;

    public static int feedback_qq = 2131886446;

    public static int filter = 2131886447;

    public static int find_new_firmware = 2131886448;

    public static int firmware = 2131886449;

    public static int forgot_passwd = 2131886450;

    public static int forgot_passwd_success = 2131886451;

    public static int freq = 2131886452;

    public static int freq_setting = 2131886453;

    public static int freq_setting_tips = 2131886454;

    public static int g_setting = 2131886455;

    public static int g_setting_tips = 2131886456;

    public static int gain = 2131886457;

    public static int gain_value = 2131886458;

    public static int gallery_permission = 2131886459;

    public static int gcm_defaultSenderId = 2131886460;

    public static int general_loding = 2131886461;

    public static int generate_records = 2131886462;

    public static int google_api_key = 2131886463;

    public static int google_app_id = 2131886464;

    public static int google_crash_reporting_api_key = 2131886465;

    public static int google_storage_bucket = 2131886466;

    public static int got_record_permission_fail = 2131886467;

    public static int headset_params = 2131886468;

    public static int home_section_title = 2131886470;

    public static int invalid_email = 2131886472;

    public static int invalid_email_validcode = 2131886473;

    public static int invalid_passwd = 2131886474;

    public static int invalid_phone = 2131886475;

    public static int invalid_wav_file = 2131886476;

    public static int kt1213_adc_eq_entry_title = 2131886478;

    public static int kt1213_adc_eq_row_title = 2131886479;

    public static int kt1213_adc_eq_title = 2131886480;

    public static int kt1213_add_custom_hint = 2131886481;

    public static int kt1213_add_custom_title = 2131886482;

    public static int kt1213_common_disable = 2131886483;

    public static int kt1213_common_enable = 2131886484;

    public static int kt1213_effect_empty = 2131886485;

    public static int kt1213_eq_current_volume = 2131886486;

    public static int kt1213_eq_notice = 2131886487;

    public static int kt1213_gun_clear = 2131886488;

    public static int kt1213_gun_strength = 2131886489;

    public static int kt1213_gun_value = 2131886490;

    public static int kt1213_limiter_enable = 2131886491;

    public static int kt1213_limiter_point = 2131886492;

    public static int kt1213_mic_current_volume_label = 2131886493;

    public static int kt1213_mic_enc_title = 2131886494;

    public static int kt1213_mic_gain_header_title = 2131886495;

    public static int kt1213_mic_gain_title = 2131886496;

    public static int kt1213_mic_main = 2131886497;

    public static int kt1213_mic_title = 2131886498;

    public static int kt1213_module_eq = 2131886499;

    public static int kt1213_module_gun = 2131886500;

    public static int kt1213_module_gun_2801 = 2131886501;

    public static int kt1213_module_limiter = 2131886502;

    public static int kt1213_module_surround = 2131886503;

    public static int kt1213_module_virtual_bass = 2131886504;

    public static int kt1213_module_volume = 2131886505;

    public static int kt1213_rec_eq_default = 2131886506;

    public static int kt1213_rec_eq_title = 2131886507;

    public static int kt1213_save_new_custom = 2131886508;

    public static int kt1213_saved_to_device = 2131886509;

    public static int kt1213_sound_mode_game = 2131886510;

    public static int kt1213_sound_mode_music = 2131886511;

    public static int kt1213_sound_mode_original = 2131886512;

    public static int kt1213_sound_mode_surround = 2131886513;

    public static int kt1213_sound_mode_title = 2131886514;

    public static int kt1213_surround_back_l = 2131886515;

    public static int kt1213_surround_back_r = 2131886516;

    public static int kt1213_surround_center = 2131886517;

    public static int kt1213_surround_damping = 2131886518;

    public static int kt1213_surround_decay = 2131886519;

    public static int kt1213_surround_front_l = 2131886520;

    public static int kt1213_surround_front_r = 2131886521;

    public static int kt1213_surround_lfe = 2131886522;

    public static int kt1213_surround_rev_dry = 2131886523;

    public static int kt1213_surround_rev_wet = 2131886524;

    public static int kt1213_surround_revmode = 2131886525;

    public static int kt1213_surround_srd_l = 2131886526;

    public static int kt1213_surround_srd_r = 2131886527;

    public static int kt1213_surround_virtual_dry = 2131886528;

    public static int kt1213_surround_virtual_wet = 2131886529;

    public static int kt1213_vb_cutoff = 2131886530;

    public static int kt1213_vb_enable = 2131886531;

    public static int kt1213_vb_hpf = 2131886532;

    public static int kt1213_vb_hpf_en = 2131886533;

    public static int kt1213_vb_intensity = 2131886534;

    public static int kt1213_volume_left = 2131886535;

    public static int kt1213_volume_master = 2131886536;

    public static int kt1213_volume_right = 2131886537;

    public static int kt1213_volume_track_async = 2131886538;

    public static int kt1213_volume_track_sync = 2131886539;

    public static int language_chinese = 2131886540;

    public static int language_english = 2131886541;

    public static int language_follow_system = 2131886542;

    public static int latest_version = 2131886543;

    public static int lep_position_setting_title = 2131886544;

    public static int login = 2131886554;

    public static int login_account_input = 2131886555;

    public static int login_again = 2131886556;

    public static int login_error_reason = 2131886557;

    public static int login_failed = 2131886558;

    public static int login_for_sms = 2131886559;

    public static int login_forget = 2131886560;

    public static int login_no_wechat = 2131886561;

    public static int login_other = 2131886562;

    public static int login_other_methods = 2131886563;

    public static int login_out_message = 2131886564;

    public static int login_out_sure = 2131886565;

    public static int login_out_title = 2131886566;

    public static int login_password_input = 2131886567;

    public static int login_sign_up = 2131886568;

    public static int login_success = 2131886569;

    public static int login_text = 2131886570;

    public static int login_title = 2131886571;

    public static int login_wechat_cancel = 2131886572;

    public static int login_wechat_install = 2131886573;

    public static int logout = 2131886574;

    public static int matrix_core_high = 2131886614;

    public static int matrix_core_low = 2131886615;

    public static int media_key_test = 2131886616;

    public static int mediakey_test_tips = 2131886617;

    public static int mic_current_volume_format = 2131886618;

    public static int mic_g_setting_tips = 2131886619;

    public static int mic_gain_setting = 2131886620;

    public static int mic_level_label = 2131886621;

    public static int mic_test = 2131886622;

    public static int mic_test_tips = 2131886623;

    public static int mic_volume = 2131886624;

    public static int mine_bind_email = 2131886625;

    public static int mine_bind_phone = 2131886626;

    public static int mine_change_email = 2131886627;

    public static int mine_change_email_title = 2131886628;

    public static int mine_change_phone = 2131886629;

    public static int mine_change_phone_title = 2131886630;

    public static int mine_check_version = 2131886631;

    public static int mine_effect_cancel_collect_confirm = 2131886632;

    public static int mine_effect_delete_confirm = 2131886633;

    public static int mine_email_setting = 2131886634;

    public static int mine_email_title = 2131886635;

    public static int mine_feedback = 2131886636;

    public static int mine_information_edit_failed = 2131886637;

    public static int mine_information_edit_success = 2131886638;

    public static int mine_information_female = 2131886639;

    public static int mine_information_male = 2131886640;

    public static int mine_information_secrecy = 2131886641;

    public static int mine_language_setting = 2131886642;

    public static int mine_login_out = 2131886643;

    public static int mine_mobile_setting = 2131886644;

    public static int mine_my_collect = 2131886645;

    public static int mine_my_like = 2131886646;

    public static int mine_my_share = 2131886647;

    public static int mine_new_version = 2131886648;

    public static int mine_password_setting = 2131886649;

    public static int mine_personal_account = 2131886650;

    public static int mine_personal_address = 2131886651;

    public static int mine_personal_birthday = 2131886652;

    public static int mine_personal_email = 2131886653;

    public static int mine_personal_id = 2131886654;

    public static int mine_personal_isreal = 2131886655;

    public static int mine_personal_nick = 2131886656;

    public static int mine_personal_phone = 2131886657;

    public static int mine_personal_sex = 2131886658;

    public static int mine_personal_title = 2131886659;

    public static int mine_phone_title = 2131886660;

    public static int mine_picture_camera = 2131886661;

    public static int mine_picture_gallery = 2131886662;

    public static int mine_picture_source = 2131886663;

    public static int mine_picture_upload_failed = 2131886664;

    public static int mine_picture_upload_no = 2131886665;

    public static int mine_picture_upload_success = 2131886666;

    public static int mine_pro = 2131886667;

    public static int mine_scan = 2131886668;

    public static int mine_set_title = 2131886669;

    public static int mine_setting = 2131886670;

    public static int mine_share = 2131886671;

    public static int mine_share_eq_title = 2131886672;

    public static int mine_sure_bind = 2131886673;

    public static int mine_sure_change = 2131886674;

    public static int mine_un_register = 2131886675;

    public static int mine_user_agreement = 2131886676;

    public static int mine_version = 2131886677;

    public static int mine_wechat_setting = 2131886678;

    public static int mobile_code_title = 2131886679;

    public static int mobile_reset_title = 2131886680;

    public static int mobile_signup_tips = 2131886681;

    public static int mobile_signup_title = 2131886682;

    public static int mode_config_gain_title = 2131886683;

    public static int mode_config_title = 2131886684;

    public static int multi_effect_restore_default = 2131886751;

    public static int multi_effect_restore_failed = 2131886752;

    public static int multi_effect_restore_success = 2131886753;

    public static int my_devices = 2131886754;

    public static int need_record_permission = 2131886757;

    public static int new_firmware_not_found = 2131886758;

    public static int no_data = 2131886759;

    public static int no_need_upgrade = 2131886760;

    public static int no_new_version = 2131886761;

    public static int no_perssion_tips = 2131886762;

    public static int no_record_permission_forever = 2131886763;

    public static int not_connected = 2131886764;

    public static int not_started = 2131886766;

    public static int nowave = 2131886767;

    public static int ok = 2131886768;

    public static int operation_failed = 2131886769;

    public static int operation_success = 2131886770;

    public static int ota_loading_tips = 2131886771;

    public static int ota_new_firmware = 2131886772;

    public static int ota_new_versiontips = 2131886773;

    public static int ota_update_cancel = 2131886774;

    public static int ota_update_now = 2131886775;

    public static int ota_update_warming = 2131886776;

    public static int ota_version_loding = 2131886777;

    public static int permission_cancel = 2131886783;

    public static int permission_grant = 2131886784;

    public static int permission_picture_request_message = 2131886785;

    public static int permission_picture_request_title = 2131886786;

    public static int pick_ota_file = 2131886787;

    public static int pick_ota_folder = 2131886788;

    public static int play_pause = 2131886793;

    public static int play_status_all = 2131886794;

    public static int play_status_idle = 2131886795;

    public static int play_status_left = 2131886796;

    public static int play_status_right = 2131886797;

    public static int please_wait = 2131886798;

    public static int privacy_agreement = 2131886800;

    public static int privacy_data = 2131886801;

    public static int privacy_policy = 2131886802;

    public static int privacy_protocol = 2131886803;

    public static int product_brand = 2131886804;

    public static int product_name = 2131886805;

    public static int project_id = 2131886806;

    public static int protocol_reminder_cancel_btn = 2131886807;

    public static int protocol_reminder_message = 2131886808;

    public static int protocol_reminder_sure_btn = 2131886809;

    public static int protocol_reminder_title = 2131886810;

    public static int q_setting = 2131886811;

    public static int q_setting_tips = 2131886812;

    public static int q_value = 2131886813;

    public static int qrcode_authorized = 2131886814;

    public static int qrcode_cancelled = 2131886815;

    public static int qrcode_connecting = 2131886816;

    public static int qrcode_expired = 2131886817;

    public static int qrcode_load_failed = 2131886818;

    public static int qrcode_login_success = 2131886819;

    public static int qrcode_login_title = 2131886820;

    public static int qrcode_refresh = 2131886821;

    public static int qrcode_refreshing = 2131886822;

    public static int qrcode_scan_hint = 2131886823;

    public static int qrcode_scanned = 2131886824;

    public static int recently_used = 2131886825;

    public static int record_fail_tips = 2131886826;

    public static int register_hint = 2131886827;

    public static int register_password_hint1 = 2131886828;

    public static int register_password_hint2 = 2131886829;

    public static int register_title = 2131886830;

    public static int rename_eq_error = 2131886831;

    public static int rename_eq_hints = 2131886832;

    public static int rename_eq_title = 2131886833;

    public static int report_button_title = 2131886834;

    public static int report_eq_name = 2131886835;

    public static int report_eq_reason = 2131886836;

    public static int report_eq_type = 2131886837;

    public static int report_error = 2131886838;

    public static int report_reason_des = 2131886839;

    public static int report_self_tips = 2131886840;

    public static int report_success = 2131886841;

    public static int reset_default_failed = 2131886842;

    public static int reset_default_success = 2131886843;

    public static int restore_all_test_state = 2131886844;

    public static int restore_success_tips = 2131886845;

    public static int reverb_title = 2131886846;

    public static int save = 2131886847;

    public static int save_custom_eq_hints = 2131886848;

    public static int save_custom_eq_title = 2131886849;

    public static int save_custom_fail = 2131886850;

    public static int save_custom_success = 2131886851;

    public static int save_eqsetting_failde = 2131886852;

    public static int save_eqsetting_success = 2131886853;

    public static int save_to_device = 2131886854;

    public static int scan_album = 2131886855;

    public static int scan_authorize_failed = 2131886856;

    public static int scan_authorize_success = 2131886857;

    public static int scan_confirm_message = 2131886858;

    public static int scan_confirm_ok = 2131886859;

    public static int scan_confirm_title = 2131886860;

    public static int scan_flashlight = 2131886861;

    public static int scan_no_qrcode = 2131886862;

    public static int scan_permission_agree = 2131886863;

    public static int scan_permission_message = 2131886864;

    public static int scan_permission_notice_message = 2131886865;

    public static int scan_permission_refuse = 2131886866;

    public static int scan_permission_settings = 2131886867;

    public static int scan_permission_title = 2131886868;

    public static int scan_tip = 2131886869;

    public static int scan_title = 2131886870;

    public static int send_validcode_error_reason = 2131886875;

    public static int share = 2131886876;

    public static int share_app = 2131886877;

    public static int show_headset_params = 2131886878;

    public static int sign_up_btn = 2131886881;

    public static int signup_error_reason = 2131886882;

    public static int speaker_position_setting_title = 2131886883;

    public static int start_record = 2131886884;

    public static int state_plugged = 2131886885;

    public static int state_test_done = 2131886886;

    public static int state_test_failed = 2131886887;

    public static int state_test_not_done = 2131886888;

    public static int state_test_pass = 2131886889;

    public static int state_test_untest = 2131886890;

    public static int state_unplugged = 2131886891;

    public static int stop_record = 2131886893;

    public static int str_check_failed = 2131886894;

    public static int str_check_version_failed = 2131886895;

    public static int str_loading = 2131886896;

    public static int str_upgrade_already_newest = 2131886897;

    public static int str_upgrade_cancel = 2131886898;

    public static int str_upgrade_download_failed = 2131886899;

    public static int str_upgrade_download_success = 2131886900;

    public static int str_upgrade_downloading = 2131886901;

    public static int str_upgrade_force = 2131886902;

    public static int str_upgrade_install = 2131886903;

    public static int str_upgrade_new_version = 2131886904;

    public static int str_upgrade_now = 2131886905;

    public static int str_upgrade_quit_app = 2131886906;

    public static int str_upgrade_title = 2131886907;

    public static int str_upgrade_version_log = 2131886908;

    public static int submit_btn = 2131886909;

    public static int success = 2131886910;

    public static int sure = 2131886912;

    public static int tab_device = 2131886913;

    public static int tab_home = 2131886914;

    public static int tab_mine = 2131886915;

    public static int test_audio = 2131886916;

    public static int tips_no = 2131886917;

    public static int tips_not_found_headset_device = 2131886918;

    public static int tips_plug_headset = 2131886919;

    public static int tips_yes = 2131886920;

    public static int todo = 2131886921;

    public static int ttgk_name = 2131886922;

    public static int ttgk_update_tool = 2131886923;

    public static int unknown_product_name = 2131886940;

    public static int update = 2131886941;

    public static int update_success = 2131886942;

    public static int update_tab_name = 2131886943;

    public static int upgrade = 2131886944;

    public static int upgrade_cancle = 2131886945;

    public static int upgrade_complete = 2131886946;

    public static int upgrade_failed = 2131886947;

    public static int upgrade_now = 2131886948;

    public static int upgrade_progress = 2131886949;

    public static int upgrade_warning = 2131886950;

    public static int usb_connect_btn = 2131886951;

    public static int usb_connect_failed = 2131886952;

    public static int usb_current_device_title = 2131886953;

    public static int usb_current_no_device = 2131886954;

    public static int usb_diconnect_btn = 2131886955;

    public static int usb_disconnect = 2131886956;

    public static int usb_info = 2131886957;

    public static int usb_no_connect = 2131886958;

    public static int usb_no_ota_file = 2131886959;

    public static int usb_ota_auto_update_switch_title = 2131886960;

    public static int usb_ota_boot_type = 2131886961;

    public static int usb_ota_btn = 2131886962;

    public static int usb_ota_fw_version = 2131886963;

    public static int usb_ota_hand_mode_switch_title = 2131886964;

    public static int usb_ota_human_disable_note = 2131886965;

    public static int usb_ota_human_mode_message = 2131886966;

    public static int usb_ota_is_need_update = 2131886967;

    public static int usb_ota_serial_number = 2131886968;

    public static int usb_unauthorized = 2131886969;

    public static int usb_update_title = 2131886970;

    public static int use_custom_audio = 2131886971;

    public static int use_default_audio = 2131886972;

    public static int use_default_with_invalid_wav_file = 2131886973;

    public static int user_agreement = 2131886974;

    public static int user_agreement_dialog = 2131886975;

    public static int user_agreement_privacy_policy = 2131886976;

    public static int user_protocol = 2131886977;

    public static int user_setting = 2131886978;

    public static int volume_down = 2131886981;

    public static int volume_reach_max_tips = 2131886982;

    public static int volume_reach_min_tips = 2131886983;

    public static int volume_up = 2131886984;

    public static int warning = 2131886985;

    public static int wechat_sign_title = 2131886986;

    private string() {}
  }

  public static final class style {
    public static int AiPromoDialog = 2131951616;

    public static int Base_Theme_MusicBox = 2131951736;

    public static int ButtonStyle = 2131951910;

    public static int CountdownViewStyle = 2131951914;

    public static int CustomBottomMenuStyle = 2131951915;

    public static int DeviceInfoDialog = 2131951916;

    public static int EQDialogButtonCancel = 2131951927;

    public static int EQDialogButtonConfirm = 2131951928;

    public static int EQTableDividerSpace = 2131951929;

    public static int EQTableLabel = 2131951930;

    public static int EQTableLabelIndex = 2131951931;

    public static int EQTableRowDivider = 2131951932;

    public static int EQTableUnit = 2131951933;

    public static int EQTableUnitIndex = 2131951934;

    public static int EditTextStyle = 2131951935;

    public static int GeneralLoadingStyle = 2131951936;

    public static int HorizontalLineStyle = 2131951937;

    public static int NumberDialogKeyStyle = 2131951964;

    public static int NumberDialogKeyStyle2 = 2131951965;

    public static int RoundedAvatarImageView = 2131952011;

    public static int ShapeAppearanceOverlay_CutCorners_Radius11 = 2131952101;

    public static int ShapeAppearanceOverlay_CutCorners_Radius8 = 2131952102;

    public static int SpLineStyle = 2131952124;

    public static int Theme_MusicBox = 2131952385;

    public static int Theme_MusicBox_FlutterAi = 2131952386;

    public static int Theme_MusicBox_NoPreview = 2131952387;

    public static int Theme_MusicBox_Splash = 2131952388;

    public static int TransparentBottomNavigationView = 2131952511;

    public static int TypePickerBtnStyle = 2131952512;

    public static int VerticalLineStyle = 2131952513;

    public static int VerticalSeekbarStyle = 2131952514;

    private style() {}
  }

  public static final class styleable {
    public static int CustomLineChartView_axisColor = 0;

    public static int CustomLineChartView_combinedCurveColor = 1;

    public static int CustomLineChartView_gridLineColor = 2;

    public static int CustomLineChartView_oneLineColor = 3;

    public static int CustomLineChartView_textColor = 4;

    public static int CustomLineChartView_zeroLineColor = 5;

    public static int[] CustomLineChartView = new int[] {
      2130968657,
      2130968937,
      2130969232,
      2130969706,
      2130970156,
      2130970400
    };

    public static int IconTextButton_itb_icon = 0;

    public static int IconTextButton_itb_iconHeight = 1;

    public static int IconTextButton_itb_iconPosition = 2;

    public static int IconTextButton_itb_iconTextGap = 3;

    public static int IconTextButton_itb_iconWidth = 4;

    public static int IconTextButton_itb_padding = 5;

    public static int IconTextButton_itb_text = 6;

    public static int IconTextButton_itb_textColor = 7;

    public static int IconTextButton_itb_textSize = 8;

    public static int[] IconTextButton = new int[] {
      2130969318,
      2130969319,
      2130969320,
      2130969321,
      2130969322,
      2130969323,
      2130969324,
      2130969325,
      2130969326
    };

    public static int MSettingBar_mbar_leftDrawable = 0;

    public static int MSettingBar_mbar_leftDrawableHide = 1;

    public static int MSettingBar_mbar_leftDrawablePadding = 2;

    public static int MSettingBar_mbar_leftDrawableSize = 3;

    public static int MSettingBar_mbar_leftDrawableTint = 4;

    public static int MSettingBar_mbar_leftText = 5;

    public static int MSettingBar_mbar_leftTextColor = 6;

    public static int MSettingBar_mbar_leftTextHint = 7;

    public static int MSettingBar_mbar_leftTextSize = 8;

    public static int MSettingBar_mbar_rightDrawable = 9;

    public static int MSettingBar_mbar_rightDrawableHide = 10;

    public static int MSettingBar_mbar_rightDrawablePadding = 11;

    public static int MSettingBar_mbar_rightDrawableSize = 12;

    public static int MSettingBar_mbar_rightDrawableTint = 13;

    public static int MSettingBar_mbar_rightText = 14;

    public static int MSettingBar_mbar_rightTextColor = 15;

    public static int MSettingBar_mbar_rightTextHint = 16;

    public static int MSettingBar_mbar_rightTextSize = 17;

    public static int[] MSettingBar = new int[] {
      2130969595,
      2130969596,
      2130969597,
      2130969598,
      2130969599,
      2130969600,
      2130969601,
      2130969602,
      2130969603,
      2130969604,
      2130969605,
      2130969606,
      2130969607,
      2130969608,
      2130969609,
      2130969610,
      2130969611,
      2130969612
    };

    public static int MyVerticalSeekBar_circle_color = 0;

    public static int MyVerticalSeekBar_circle_radius = 1;

    public static int MyVerticalSeekBar_dragable = 2;

    public static int MyVerticalSeekBar_image_background = 3;

    public static int MyVerticalSeekBar_vertical_color = 4;

    public static int[] MyVerticalSeekBar = new int[] {
      2130968832,
      2130968833,
      2130969061,
      2130969292,
      2130970310
    };

    public static int RegexEditText_inputRegex = 0;

    public static int RegexEditText_regexType = 1;

    public static int[] RegexEditText = new int[] {
      2130969308,
      2130969792
    };

    public static int ScaleImageView_scaleRatio = 0;

    public static int[] ScaleImageView = new int[] { 2130969821 };

    public static int SettingBar_bar_leftDrawable = 0;

    public static int SettingBar_bar_leftDrawablePadding = 1;

    public static int SettingBar_bar_leftDrawableSize = 2;

    public static int SettingBar_bar_leftDrawableTint = 3;

    public static int SettingBar_bar_leftText = 4;

    public static int SettingBar_bar_leftTextColor = 5;

    public static int SettingBar_bar_leftTextHint = 6;

    public static int SettingBar_bar_leftTextSize = 7;

    public static int SettingBar_bar_lineDrawable = 8;

    public static int SettingBar_bar_lineMargin = 9;

    public static int SettingBar_bar_lineSize = 10;

    public static int SettingBar_bar_lineVisible = 11;

    public static int SettingBar_bar_rightDrawable = 12;

    public static int SettingBar_bar_rightDrawablePadding = 13;

    public static int SettingBar_bar_rightDrawableSize = 14;

    public static int SettingBar_bar_rightDrawableTint = 15;

    public static int SettingBar_bar_rightText = 16;

    public static int SettingBar_bar_rightTextColor = 17;

    public static int SettingBar_bar_rightTextHint = 18;

    public static int SettingBar_bar_rightTextSize = 19;

    public static int[] SettingBar = new int[] {
      2130968690,
      2130968691,
      2130968692,
      2130968693,
      2130968694,
      2130968695,
      2130968696,
      2130968697,
      2130968698,
      2130968699,
      2130968700,
      2130968701,
      2130968702,
      2130968703,
      2130968704,
      2130968705,
      2130968706,
      2130968707,
      2130968708,
      2130968709
    };

    public static int SubmitButton_errorColor = 0;

    public static int SubmitButton_progressColor = 1;

    public static int SubmitButton_progressStyle = 2;

    public static int SubmitButton_succeedColor = 3;

    public static int[] SubmitButton = new int[] {
      2130969109,
      2130969768,
      2130969771,
      2130970047
    };

    public static int VerticalSeekbar_isTopToBottom = 0;

    public static int[] VerticalSeekbar = new int[] { 2130969317 };

    public static int VolumeProgressBar_vsb_bg = 0;

    public static int VolumeProgressBar_vsb_bg_radius = 1;

    public static int VolumeProgressBar_vsb_max_progress = 2;

    public static int VolumeProgressBar_vsb_min_progress = 3;

    public static int VolumeProgressBar_vsb_progress = 4;

    public static int VolumeProgressBar_vsb_progress_bg = 5;

    public static int[] VolumeProgressBar = new int[] {
      2130970318,
      2130970319,
      2130970320,
      2130970321,
      2130970322,
      2130970323
    };

    private styleable() {}
  }

  public static final class xml {
    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int filepaths = 2132082690;

    public static int network_security_config = 2132082696;

    public static int usb_device_filter = 2132082698;

    private xml() {}
  }
}
