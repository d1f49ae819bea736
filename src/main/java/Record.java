class Record {
  public static final byte BYTE_CODE = 5;
  public static final byte INT_CODE = 100;
  public static final byte LONG_CODE = -2;
  public static final byte GOTO_CODE = -1;
  public static final byte DO_CODE = 0;
  public static final byte ONE_CODE = 1;
  public static final byte IF_CODE = 2;

  public byte first;
  public byte second;
  public byte third;
  public byte fourth;
  public byte status;
  public boolean valid;

  public Record() {
    status = LONG_CODE;
    valid = true;
  }

  public void reset() {
    // Only status is cleared; the four bytes and valid keep their current values.
    status = LONG_CODE;
  }

  public void assign(byte first, byte second, byte third, byte fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
    status = DO_CODE;
    valid = true;
  }

  public void copyFrom(Record other) {
    this.first = other.first;
    this.second = other.second;
    this.third = other.third;
    this.fourth = other.fourth;
    this.status = other.status;
    // valid becomes true even when other.valid is false; only the four bytes and status come from
    // other.
    valid = true;
  }
}
