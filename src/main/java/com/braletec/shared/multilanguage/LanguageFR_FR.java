/*
 * Fills the inherited Language text fields with French strings when it is constructed. These cover
 * the error messages, the button labels and captions, and the phone number type names.
 */
package com.braletec.shared.multilanguage;

public final class LanguageFR_FR extends Language {
	public LanguageFR_FR() {
		networkError = "Erreur réseau";
		systemError = "Erreur système";
		applicationCompromised = "Application compromise";
		okLabel = "OK";
		errorTitle = "";
		cancelLabel = "Annuler";
		exitLabel = "Quitter";
		promptTitle = "";
		promptOk = "OK";
		openLabel = "Ouvrir";
		confirmOk = "OK";
		phoneHome = "Domicile";
		phoneMobile = "Mobile";
		phoneWork = "Bureau";
		phoneWorkFax = "Télécopie bureau";
		phoneHomeFax = "Télécopie domicile";
		phonePager = "Téléavertisseur";
		phoneOther = "Autre";
		phoneCallback = "Rappel";
		phoneCar = "Voiture";
		phoneCompanyMain = "Société (principal)";
		// RNIS is the French term for ISDN.
		phoneIsdn = "RNIS";
		phoneMain = "Principal";
		phoneOtherFax = "Autre télécopie";
		phoneRadio = "Radio";
		phoneTelex = "Télex";
		// Unlike the plain "TTY TDD" label in the other variants, this one adds a note naming
		// hearing-impaired users.
		phoneTtyTdd = "TTY/TTD (malentendants)";
		phoneWorkMobile = "Mobile (professionnel)";
		phoneWorkPager = "Téléavertisseur (professionnel)";
		phoneAssistant = "Assistant";
		phoneMms = "MMS";
	}
}
