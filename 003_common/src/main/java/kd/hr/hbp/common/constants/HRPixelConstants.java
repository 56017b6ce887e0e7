/*
 * Supplies CSS pixel lengths as ready-made strings, and each value is the number in the constant's
 * name followed by "px", so PX_16 is "16px". As interface fields they are implicitly public,
 * static and final. Because they are compile-time constants, their text is copied into each class
 * that reads them, so a changed value only reaches callers once those classes are recompiled.
 */
package kd.hr.hbp.common.constants;

public interface HRPixelConstants {
  /**
   * The run is unbroken from PX_1 to PX_120, so any size in that range can be taken by name
   * without building the string by hand.
   */
  String PX_1 = "1px";
  String PX_2 = "2px";
  String PX_3 = "3px";
  String PX_4 = "4px";
  String PX_5 = "5px";
  String PX_6 = "6px";
  String PX_7 = "7px";
  String PX_8 = "8px";
  String PX_9 = "9px";
  String PX_10 = "10px";
  String PX_11 = "11px";
  String PX_12 = "12px";
  String PX_13 = "13px";
  String PX_14 = "14px";
  String PX_15 = "15px";
  String PX_16 = "16px";
  String PX_17 = "17px";
  String PX_18 = "18px";
  String PX_19 = "19px";
  String PX_20 = "20px";
  String PX_21 = "21px";
  String PX_22 = "22px";
  String PX_23 = "23px";
  String PX_24 = "24px";
  String PX_25 = "25px";
  String PX_26 = "26px";
  String PX_27 = "27px";
  String PX_28 = "28px";
  String PX_29 = "29px";
  String PX_30 = "30px";
  String PX_31 = "31px";
  String PX_32 = "32px";
  String PX_33 = "33px";
  String PX_34 = "34px";
  String PX_35 = "35px";
  String PX_36 = "36px";
  String PX_37 = "37px";
  String PX_38 = "38px";
  String PX_39 = "39px";
  String PX_40 = "40px";
  String PX_41 = "41px";
  String PX_42 = "42px";
  String PX_43 = "43px";
  String PX_44 = "44px";
  String PX_45 = "45px";
  String PX_46 = "46px";
  String PX_47 = "47px";
  String PX_48 = "48px";
  String PX_49 = "49px";
  String PX_50 = "50px";
  String PX_51 = "51px";
  String PX_52 = "52px";
  String PX_53 = "53px";
  String PX_54 = "54px";
  String PX_55 = "55px";
  String PX_56 = "56px";
  String PX_57 = "57px";
  String PX_58 = "58px";
  String PX_59 = "59px";
  String PX_60 = "60px";
  String PX_61 = "61px";
  String PX_62 = "62px";
  String PX_63 = "63px";
  String PX_64 = "64px";
  String PX_65 = "65px";
  String PX_66 = "66px";
  String PX_67 = "67px";
  String PX_68 = "68px";
  String PX_69 = "69px";
  String PX_70 = "70px";
  String PX_71 = "71px";
  String PX_72 = "72px";
  String PX_73 = "73px";
  String PX_74 = "74px";
  String PX_75 = "75px";
  String PX_76 = "76px";
  String PX_77 = "77px";
  String PX_78 = "78px";
  String PX_79 = "79px";
  String PX_80 = "80px";
  String PX_81 = "81px";
  String PX_82 = "82px";
  String PX_83 = "83px";
  String PX_84 = "84px";
  String PX_85 = "85px";
  String PX_86 = "86px";
  String PX_87 = "87px";
  String PX_88 = "88px";
  String PX_89 = "89px";
  String PX_90 = "90px";
  String PX_91 = "91px";
  String PX_92 = "92px";
  String PX_93 = "93px";
  String PX_94 = "94px";
  String PX_95 = "95px";
  String PX_96 = "96px";
  String PX_97 = "97px";
  String PX_98 = "98px";
  String PX_99 = "99px";
  String PX_100 = "100px";
  String PX_101 = "101px";
  String PX_102 = "102px";
  String PX_103 = "103px";
  String PX_104 = "104px";
  String PX_105 = "105px";
  String PX_106 = "106px";
  String PX_107 = "107px";
  String PX_108 = "108px";
  String PX_109 = "109px";
  String PX_110 = "110px";
  String PX_111 = "111px";
  String PX_112 = "112px";
  String PX_113 = "113px";
  String PX_114 = "114px";
  String PX_115 = "115px";
  String PX_116 = "116px";
  String PX_117 = "117px";
  String PX_118 = "118px";
  String PX_119 = "119px";
  String PX_120 = "120px";
  /**
   * Above 120 only 150, 250, 300 and 500 exist. A size such as 200 has no constant here, so code
   * that needs it must build "200px" itself or add a field that follows the same number-plus-px
   * pattern.
   */
  String PX_150 = "150px";
  String PX_250 = "250px";
  String PX_300 = "300px";
  /**
   * PX_500 is the largest value, and no zero or negative size is defined.
   */
  String PX_500 = "500px";
}
