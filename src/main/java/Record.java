class Record {
  public static final byte GEM_TYPES = 5;
  public static final byte GARBAGE = 100;
  /**
   * Values stored in status: the constructor and reset use EMPTY, and assign uses PLACED.
   */
  public static final byte EMPTY = -2;
  public static final byte FALLING = -1;
  public static final byte PLACED = 0;
  public static final byte VISITED = 1;
  public static final byte MARKED = 2;

  public byte type;
  public byte connections;
  public byte col;
  public byte row;
  public byte status;
  public boolean valid;

  /**
   * A new record starts EMPTY and valid, with type, connections, col and row all zero.
   */
  public Record() {
    status = EMPTY;
    valid = true;
  }

  /**
   * Only status changes; type, connections, col, row and valid keep their old values.
   */
  public void reset() {
    status = EMPTY;
  }

  public void assign(byte type, byte connections, byte col, byte row) {
    this.type = type;
    this.connections = connections;
    this.col = col;
    this.row = row;
    status = PLACED;
    valid = true;
  }

  /**
   * Every field except valid is copied; valid is set to true whatever other.valid holds.
   */
  public void copyFrom(Record other) {
    this.type = other.type;
    this.connections = other.connections;
    this.col = other.col;
    this.row = other.row;
    this.status = other.status;
    valid = true;
  }
}
