/*
 * Fills the inherited Language text fields with Simplified Chinese strings when it is constructed.
 * These cover the error messages, the dialog labels and the phone number type names.
 */
package com.braletec.shared.multilanguage;

public final class LanguageZH_CN extends Language {
	public LanguageZH_CN() {
		networkError = "网络错误";
		systemError = "系统错误";
		applicationCompromised = "应用程序泄露";
		// The same word serves as okLabel, promptOk and confirmOk.
		okLabel = "确定";
		errorTitle = "";
		cancelLabel = "取消";
		exitLabel = "退出";
		promptTitle = "";
		promptOk = "确定";
		openLabel = "打开";
		confirmOk = "确定";
		phoneHome = "住宅";
		phoneMobile = "手机";
		phoneWork = "单位";
		phoneWorkFax = "单位传真";
		phoneHomeFax = "住宅传真";
		phonePager = "寻呼机";
		phoneOther = "其他";
		phoneCallback = "回拨号码";
		phoneCar = "车载电话";
		phoneCompanyMain = "公司总机";
		phoneIsdn = "ISDN";
		phoneMain = "总机";
		phoneOtherFax = "其他传真";
		phoneRadio = "无线装置";
		phoneTelex = "电报";
		phoneTtyTdd = "TTY TDD";
		phoneWorkMobile = "单位手机";
		phoneWorkPager = "单位寻呼机";
		phoneAssistant = "助理";
		phoneMms = "彩信";
	}
}
