/*
 * Fills the inherited Language text fields with Italian strings when it is constructed. These
 * cover the error messages, the dialog labels and captions, and the phone number type names.
 */
package com.braletec.shared.multilanguage;

public final class LanguageIT_IT extends Language {
	public LanguageIT_IT() {
		networkError = "Errore rete";
		systemError = "Errore sistema";
		applicationCompromised = "Applicazione compromessa";
		okLabel = "OK";
		// Among these language variants, only the Italian one sets errorTitle to a non-empty text.
		errorTitle = "Errore";
		cancelLabel = "Cancella";
		exitLabel = "Esci";
		promptTitle = "";
		promptOk = "OK";
		openLabel = "Aprire";
		confirmOk = "OK";
		phoneHome = "Casa";
		phoneMobile = "Cellulare";
		phoneWork = "Ufficio";
		phoneWorkFax = "Fax ufficio";
		phoneHomeFax = "Fax casa";
		phonePager = "Cercapersone";
		phoneOther = "Altro";
		// The callback label keeps the English word.
		phoneCallback = "Callback";
		phoneCar = "Automobile";
		phoneCompanyMain = "Azienda, principale";
		phoneIsdn = "ISDN";
		phoneMain = "Principale";
		phoneOtherFax = "Altro fax";
		phoneRadio = "Segnale radio";
		phoneTelex = "Telex";
		phoneTtyTdd = "TTY TDD";
		phoneWorkMobile = "Cellulare lavoro";
		phoneWorkPager = "Cercapersone ufficio";
		phoneAssistant = "Assistente";
		phoneMms = "MMS";
	}
}
