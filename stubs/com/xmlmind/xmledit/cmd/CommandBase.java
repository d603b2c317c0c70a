/*
 * STAND-IN for the XMLmind XML Editor's command API, which no registry serves.
 * Only what the project's commands use; compiled against, kept out of circe-java-client.jar.
 */
package com.xmlmind.xmledit.cmd;

import com.xmlmind.xmledit.view.DocumentView;

public abstract class CommandBase {

    public abstract boolean prepare(DocumentView docView, String parameter, int x, int y);

    public abstract Object execute(DocumentView docView, String parameter, int x, int y);
}
