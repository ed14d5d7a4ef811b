/* Stand-in for the Kingdee Cosmic platform: the type of a data set column (one shared instance per type, compared by identity). */
package kd.bos.algo;

public final class DataType {

    public static final DataType NullType = new DataType("Null");
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
