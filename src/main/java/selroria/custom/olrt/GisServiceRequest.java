/*
 * An action whose process method accepts a request and does nothing with it.
 */
package selroria.custom.olrt;

import com.other.Action;
import com.other.Request;

public class GisServiceRequest implements Action {

    public GisServiceRequest()
    {
    }

    @Override
    public void process(Request req)
    {
    }

}
