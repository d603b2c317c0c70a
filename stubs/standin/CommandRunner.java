/*
 * STAND-IN for the part of the XML editor that runs a command from a menu item:
 * creates the command by class name, calls prepare and, when it returns true, execute,
 * and prints what execute returned.
 */
package standin;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

public class CommandRunner {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: CommandRunner COMMAND_CLASS PARAMETER");
            System.exit(2);
        }
        CommandBase command = (CommandBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        DocumentView docView = new DocumentView();
        if (command.prepare(docView, args[1], 0, 0))
            System.out.println(command.execute(docView, args[1], 0, 0));
        else
            System.out.println("Command not prepared: " + args[1]);
    }
}
