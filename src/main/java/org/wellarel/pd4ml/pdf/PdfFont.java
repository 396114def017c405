package org.wellarel.pd4ml.pdf;

/**
 * Represents a Type1 font.
 */

public class PdfFont {

    /** value "content counter" */
    protected int counter = 0;

	/** value of ObjectRef number of this Font object */
	protected int objectId = 0;

	/** StringBuffer which holds the Font dictionary for a <b>StringBuffer</b> obj */
	protected StringBuffer fontDict = new StringBuffer();

	/**
	 * value of the registered name of this Font  (<b>Helvetica</b>,
        * <b>Times-Roman</b>,
        * <b>Courier</b>, etc.)
	 */
	protected String fontName;

	/**
	 * value of the resource name, ergo the name to be called
        * in a text strem to use this font. This value is set in
        * the constructor
	 */
        protected String resourceName;

	/** Number of this font */
	private int fontNumber = 0;

	/** Flag for true type font */
    protected boolean trueTypeFlag = false;

    protected PdfWriter document;

	public PdfFont(String name, int fontNumber, PdfWriter doc) {
		super();

		this.fontName = name;
        this.document = doc;
		this.fontNumber = fontNumber;
		// Joins prefix, name and number, e.g. "Helvetica" with 2 gives "FontHelvetica2".
		resourceName = "Font" + name + fontNumber;
       // Registered under the key "name:number", e.g. "Helvetica:2".
       doc.addFont(name + ":" + fontNumber, this);
	}

        /**
         * fontDict is only ever appended to, so each call adds the full set of entries again. A
         * null real_name falls back to getFontName().
         */
        public final void appendFontDictionary(String real_name){
        // standard font name as a compiled string value
            fontDict.append("/Type /Font\n")
                    .append("/Subtype /Type1\n")
                    .append("/Encoding /WinAnsiEncoding\n")
                    .append("/BaseFont /")
                    .append( real_name != null? real_name: getFontName())
                    .append("\n");
        }

	/**
	 * Writes the font dictionary object to the document, enclosed in
	 * beginObject() and endObject(), and returns its object number.
	 */
        public final int writeFont(String real_name) {


            appendFontDictionary(real_name);

            // get the object reference for this font
            PdfDocumentWriter.ObjectRef ref = document.newObjectRef();

            // create this font dictionary object
            StringBuffer strba = new StringBuffer();
            strba
                // begin with beginObject() return value
                .append( PdfWriter.beginObject(ref.objectNumber).toString())
                // fontDict filled
                .append( fontDict.toString())
                // finish with PdfWriter.endObject()
                .append(PdfWriter.endObject());
            // write this object
            document.write(strba.toString());
            // assign objectId the new value
            objectId = ref.objectNumber;
            // Stored as well as returned, so getObjectId gives this number afterwards; until
            // writeFont or setObjectId it is 0.
            return objectId;

        }

	/**
	 Returns the value of the defined font.
	 */
        public String getFontName() {

		return fontName;
	}

	public int getObjectId() {
		return objectId;
	}

	/**
	 * returns the resource name for this Font
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * sets the object id for this Font
	 */
	public void setObjectId(int id) {
		objectId = id;
	}

	public int getFontNumber() {

		return fontNumber;
	}

    /**
     * Each char becomes lowercase hex, padded to two digits only when shorter, e.g. "A\n" gives
     * "410a". Chars above 0xFF give more digits, so width per char is not fixed; an empty string
     * gives "".
     */
    public String toHexString(String st) {
        StringBuilder strb = new StringBuilder();
        int len = st.length();
        for(int i = 0; i < len; i++) {
            String hex = Integer.toHexString(st.charAt(i));
            if (hex.length() == 1) {
                hex = "0"+hex;
            }
            strb.append(hex);
        }
        return strb.toString();
    }

}
