/*
 * Decodes the whole stream in the given charset and returns it as one String. The constructor
 * rejects an unknown charset name, and readAll appends one char per read() until read() returns
 * -1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Decodes a stream as text in the named encoding; readAll returns all of it.
 */
public class Utf8Reader extends InputStreamReader
{
    public Utf8Reader(InputStream in, String encoding)
        throws UnsupportedEncodingException
    {
        super(in, encoding);
    }

    public String readAll()
        throws IOException
    {
        StringBuffer text = new StringBuffer();
        int c;
        while((c = read()) != -1)
            text.append((char)c);
        return text.toString();
    }
}
