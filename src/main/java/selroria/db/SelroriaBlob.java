package selroria.db;

import com.other.MBAOSMarker;

import java.io.InputStream;

/**
 * Binary content bound to a _CONTENT column by DatabaseAccessMethods: either a stream of
 * mLength bytes, or the marked slice of an upload buffer.
 */
public class SelroriaBlob
{
	public InputStream mInputStream = null;
	public long mLength = 0;
	public MBAOSMarker mMarker = null;

	public SelroriaBlob(InputStream in, long length)
	{
		mInputStream = in;
		mLength = length;
	}

	public SelroriaBlob(MBAOSMarker marker)
	{
		mMarker = marker;
		// The length is the marked slice, end minus start. For example, start 10 and end 50 give
		// 40 bytes.
		mLength = marker.mEnd - marker.mStart;
	}
}
