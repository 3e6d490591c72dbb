// Stand-in for the printer maker's SDK jar, which no registry serves: only the member that
// KsystemService uses, with the real ESC/POS byte.
package cn.com.zj.command.sdk;

public class Command {
    /** LF: prints the buffered line and feeds one line. */
    public static final byte[] LF = {0x0A};
}
