package com.braletec.shared.multilanguage;

/**
 * Base of the language classes that RmeEngineHost loads by name.
 */
public class Language extends LocalizedStrings {
}
