/*
 * STAND-IN for the XMLmind XML Editor's document view, which no registry serves.
 * The project's commands only receive it; it holds nothing.
 */
package com.xmlmind.xmledit.view;

public class DocumentView {
}
