package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * An implicit list of options. The first command added becomes defaultCommand, the command the
 * screen runs when the list's own select command fires (lists of type other than MULTIPLE).
 */
public final class OptionList extends List {

    /** The list type (Choice.IMPLICIT). */
    public int type;
    public Command defaultCommand;

    public OptionList(String title) {
        super(title, Choice.IMPLICIT);
        this.type = Choice.IMPLICIT;
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        if (this.defaultCommand == null) {
            this.defaultCommand = command;
        }
    }
}
