/*
 * Maps file transfer protocol command bytes to printable names and sizes receive buffers from a
 * packet size.
 */
package unnamed;

/** Lookup helpers for file transfer protocol commands.
 */
public class FileTransferMessages extends AbstractDataIo
{
  /**
   * Indexed directly by the command byte: 57 entries, so 0 to 56 are valid, for example 1 gives
   * "RECEIVE_FILE" and 10 gives "EOF".
   */
  private final static String COMMAND_NAMES[] = {
    "**Unknown**",
    "RECEIVE_FILE",
    "SEND_FILE",
    "SEND_COMPRESSED_FILE",
    "CANCEL",
    "FILE_HEADER",
    "FILE_BLOCK",
    "COMPRESSED_BLOCK",
    "BLOCK_ACK",
    "FILE_ACK",
    "EOF",
    "DELETE_FILE",
    "RENAME_FILE",
    "COPY_FILE",
    "APPEND_FILE",
    "GET_FILE_STATS",
    "FILE_STATS",
    "GET_DIRECTORY",
    "DIRECTORY",
    "GET_FREE_DISK",
    "FREE_DISK",
    "MAKE_DIRECTORY",
    "REMOVE_DIRECTORY",
    "GET_TIME",
    "SET_TIME",
    "DATE_TIME",
    "GET_EQUIP_STATS",
    "EQUIP_STATS",
    "ESD_CHECK",
    "ESD_MASK",
    "EXECUTE_PROGRAM",
    "FAIL",
    "SUCCESS",
    "ERROR_MESSAGE",
    "APPEND_DELETE",
    "REBOOT_NODE",
    "IDLE_MESSAGE",
    "CHECK_FILE",
    "GET_MEMORY_MAP",
    "MEMORY_MAP",
    "SECURITY_CODE",
    "SET_REMOTE_MODE",
    "STOP_REMOTE_MODE",
    "REMOTE_SCREEN",
    "SCREEN_END",
    "REMOTE_KEYS",
    "REMOTE_FAIL",
    "SET_PROTOCOL",
    "ASCII_APPEND_FILE",
    "ASCII_APPEND_DELETE",
    "UNCOMPRESSED_SCREEN",
    "SPLIT_ATTRIBUTES",
    "JOIN_ATTRIBUTES",
    "SET_WORK_OBJECT",
    "MESSAGE_EXCHANGE",
    "LOG_MESSAGE",
    "***?"
  };

  /**
   * Returns a buffer size one larger than the packet size, and at least 1025.
   */
  static public int getBufferSize( int packetSize) {
    // For example 512 or 1024 give 1025, while 2048 gives 2049.
    return packetSize > 1024
            ? packetSize+1
            : 1025;
  }

  static public String getCommandName(byte command) {
    String name;
    try
    {
      // Out-of-range bytes throw ArrayIndexOutOfBoundsException, caught below; byte values 128 to
      // 255 arrive negative, so 0xC8 (-56) also yields "???".
      name = COMMAND_NAMES[command];
    } catch (Exception e)
    {
      name = "???";
    }
    return name;
  }

}
