// Stand-in for the printer maker's SDK jar, which no registry serves: only the members that
// KsystemService uses, producing real ESC/POS commands.
package cn.com.zj.command.sdk;

public class PrinterCommand {
    /** GS V 66 n: feeds the paper n dots past the cutter, then cuts. */
    public static byte[] POS_Set_Cut(int cut) {
        return new byte[]{0x1D, 0x56, 0x42, (byte) cut};
    }

    /** ESC @: clears the buffer and resets the printer's settings. */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{0x1B, 0x40};
    }
}
