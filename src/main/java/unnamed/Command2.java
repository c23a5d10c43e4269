package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A command that carries the program's own command id (commandId), which the screens switch on.
 * Without a type it is a SCREEN command of priority 1.
 */
public class Command2 extends Command {

    public short commandId;

    public Command2(String label, short commandId) {
        this(label, commandId, Command.SCREEN, 1);
    }

    public Command2(String label, short commandId, int commandType, int priority) {
        super(label, commandType, priority);
        this.commandId = commandId;
    }
}
