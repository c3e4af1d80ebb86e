/*
 * Note lifecycle states, persisted by ordinal, so order matters.
 */
package com.ralrino.ivy.data;

public enum NoteStatus {
    NEW,
    PUBLISHING,
    DONE,
    FAIL
}
