/*
 * Fills the inherited Language text fields with American English strings when it is constructed.
 * These cover the error messages, the dialog labels and captions, and the phone number type names.
 */
package com.braletec.shared.multilanguage;

// LanguageEN_US currently has the same content as LanguageEN_GB.
public final class LanguageEN_US extends Language {
	public LanguageEN_US() {
		networkError = "Network error";
		systemError = "System error";
		applicationCompromised = "Application compromised";
		okLabel = "OK";
		// errorTitle and promptTitle are left empty here, as in the British, French and Chinese
		// variants, while the Italian variant gives errorTitle a value.
		errorTitle = "";
		cancelLabel = "Cancel";
		exitLabel = "Exit";
		promptTitle = "";
		promptOk = "OK";
		openLabel = "Open";
		confirmOk = "OK";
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
