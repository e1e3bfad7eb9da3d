/*
 * Holds one language's user-visible texts as public String fields with no behaviour; a field never
 * assigned reads as null.
 */
package com.braletec.shared.multilanguage;

/**
 * The texts the app shows, in one language.
 */
public class LocalizedStrings {
	public String networkError, systemError, applicationCompromised;
	public String okLabel, cancelLabel, exitLabel, openLabel;
	public String errorTitle, promptTitle, promptOk, confirmOk;
	public String phoneHome, phoneMobile, phoneWork, phoneWorkFax, phoneHomeFax, phonePager, phoneOther,
			phoneCallback, phoneCar, phoneCompanyMain, phoneIsdn, phoneMain, phoneOtherFax, phoneRadio,
			phoneTelex, phoneTtyTdd, phoneWorkMobile, phoneWorkPager, phoneAssistant, phoneMms;
}
