package de.dalrefen.commons;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts File names that match certain regular expression(s)
 */
public class RegexpFilter implements FilenameFilter {

	private static final Log LOG = LogFactory.getLog(RegexpFilter.class);

	private List<String> regexps;
	
	/**
	 * Erzeugt einen neuen Regexp-Filter, der auf die Liste der regulären Ausdrücke reagiert
	 * @param _regexps Zu verwendende Expressions
	 */
	public RegexpFilter(List<String> _regexps) {
		if(_regexps == null) {
			throw new IllegalArgumentException("May not pass null");
		}
		// The list is stored by reference, so later changes to the caller's list affect this
		// filter.
		regexps = _regexps;
	}

	/**
	 * Nimmt einen String als akzeptiert an, wenn er auf einen der RegExp-Strings passt
	 */
	@Override
	public boolean accept(File dir, String name) {
		for(String expr : regexps) {
			// String.matches needs the whole name to match, not a substring. The first matching
			// pattern wins. An empty list rejects every name.
			if(name.matches(expr)) {
				LOG.debug("File matched regexp ("+expr+"): " + name);
				return true;
			}
		}
		return false;
	}

}
