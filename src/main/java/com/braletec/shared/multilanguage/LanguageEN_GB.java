/*
 * Fills the inherited Language text fields with British English strings when it is constructed.
 * These cover the general error messages, the dialog button labels and captions, and the names of
 * phone number types.
 */
package com.braletec.shared.multilanguage;

public final class LanguageEN_GB extends Language {
	public LanguageEN_GB() {
		networkError = "Network error";
		systemError = "System error";
		applicationCompromised = "Application compromised";		
		okLabel = "OK";
		errorTitle = "";
		cancelLabel = "Cancel";
		exitLabel = "Exit";
		promptTitle = "";
		promptOk = "OK";
		openLabel = "Open";
		confirmOk = "OK";
		// The phone fields name categories of phone numbers, such as home, work fax, pager or MMS,
		// for display next to a number.
		phoneHome = "Home";
		phoneMobile = "Mobile";
		phoneWork = "Work";
		phoneWorkFax = "Work Fax";
		phoneHomeFax = "Home Fax";
		phonePager = "Pager";
		phoneOther = "Other";
		phoneCallback = "Callback";
		phoneCar = "Car";
		phoneCompanyMain = "Company Main";
		phoneIsdn = "ISDN";
		phoneMain = "Main";
		phoneOtherFax = "Other Fax";
		phoneRadio = "Radio";
		phoneTelex = "Telex";
		phoneTtyTdd = "TTY TDD";
		phoneWorkMobile = "Work Mobile";
		phoneWorkPager = "Work Pager";
		phoneAssistant = "Assistant";
		phoneMms = "MMS";
	}
}
