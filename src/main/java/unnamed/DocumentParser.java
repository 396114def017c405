package unnamed;

/**
 * Parses input from a reader, using a builder and a validator.
 */
public interface DocumentParser
{   
    public void setReader(ResourceSource reader);
    public void setBuilder(NodeBuilder builder);
    public void setValidator(DataSink validator);
    /**
     * The result is typed Object; parse failures surface as ParseException.
     */
    public Object parse() throws ParseException;
}
