/*
 * Expands placeholder tags taken from string resources in a note's body and title. The address tag
 * becomes the note's address, or, when the address is empty, the "grew at" phrase with the tag
 * collapses to the plain prefix. The time tag becomes the note's time string. Tag texts are read
 * from app resources when the handler is constructed.
 */
package com.ralrino.ivy.facebook;

import com.ralrino.ivy.IvyApp;
import com.ralrino.ivy.R;
import com.ralrino.ivy.data.NoteEntity;

import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class MacrosHandler {
	private static final Logger LOGGER = Logger.getLogger(MacrosHandler.class);

	private final String addressTag = IvyApp.getInstance().getResources().getString(R.string.address_macros);
	private final String timeTag = IvyApp.getInstance().getResources().getString(R.string.time_macros);
	/**
	 * Joined with a single space, so the empty-address replacement matches only that exact
	 * spacing.
	 */
	private final String addressTagWithPrefix = IvyApp.getInstance().getResources().getString(R.string.grew_at) + " "
			+ addressTag;
	private final String prefix = IvyApp.getInstance().getResources().getString(R.string.grew);

	/**
	 * Returns null when source or note is null; otherwise it starts from source and applies the
	 * address and then the time replacement.
	 */
	public String handle(long id, String source, NoteEntity note) {
		String result = null;
		if (source == null) {
			LOGGER.debug(String.format("source of _%s is empty", id));
		} else if (note == null) {
			LOGGER.debug(String.format("note of _%s is null", id));
		} else {
			result = source;
			LOGGER.debug(String.format("source of _%s is [%s]", id, result));
			// address
			if (source.contains(addressTag)) {
				String location = note.getAddress();
				if (location != null && !location.equals("")) {
					// replaceAll treats the tag as a regex; the location is quoted, so "$" or "\"
					// in it stays as it is.
					result = result.replaceAll(addressTag, Matcher.quoteReplacement(location));
				} else {
					// Literal replacement: with an empty address, each occurrence of grew_at + " "
					// + addressTag becomes the grew text, while a bare addressTag without that
					// prefix is left in place.
					result = result.replace(addressTagWithPrefix, prefix);
				}
				LOGGER.debug(String.format("_%s: %s", id, result));
			}
			LOGGER.debug(String.format("after changing address _%s is [%s]", id, result));
			// time
			if (source.contains(timeTag)) {
				// As with the address, the tag is used as a regex pattern.
				result = result.replaceAll(timeTag, note.getTimeAsString());
			}
			LOGGER.debug(String.format("after changing time _%s is [%s]", id, result));
		}
		return result;
	}

	public void handle(NoteEntity note) {
		LOGGER.debug("body...");
		// The body is expanded before the title, and each is overwritten with the result; a null
		// field stays null.
		note.setBody(handle(note.getId(), note.getBody(), note));
		LOGGER.debug("title...");
		note.setTitle(handle(note.getId(), note.getTitle(), note));
	}
}
