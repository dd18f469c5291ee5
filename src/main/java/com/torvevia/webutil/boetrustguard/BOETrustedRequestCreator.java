package com.torvevia.webutil.boetrustguard;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.PlatformFilterBase;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.internal.IEnterpriseSessionSecurity;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter for forms. Inserts a timestamp and a trusted token, obtained from the
 * SDK, as hidden inputs before the close tag of every form in the response.
 */
public class BOETrustedRequestCreator extends PlatformFilterBase {

    /** handle to {@link ILogger}. */
    private static ILogger LOG = LoggerManager.getLogger(BOETrustedRequestCreator.class);

    /**
     * Request attribute marking a request as already handled, so later passes of the same request
     * through this filter go straight down the chain.
     */
    private static final String SKIP_REQUEST = "BOETrustedRequestCreatorSkipReq";

    /**
     * {@inheritDoc}
     *
     * @see com.torvevia.webutil.PlatformFilterBase#doFilter(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        super.doFilter(request, response, chain);

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        /* Skip requests already handled, excluded urls and the /ure/ pseudo service. */
        if (("true".equalsIgnoreCase((String) request.getAttribute(SKIP_REQUEST))) || (isExcludedUrl(request))
                || ((null != httpServletRequest.getPathInfo()) && (httpServletRequest.getPathInfo().startsWith("/ure/")))) {
            // Marking skipped requests as well keeps a nested pass of the same request from doing
            // the checks again.
            request.setAttribute(SKIP_REQUEST, "true");
            chain.doFilter(request, response);
            return;
        }

        // Set before the chain runs, so a nested pass of this request (a forward or include
        // through this filter) does not insert the hidden fields a second time.
        request.setAttribute(SKIP_REQUEST, "true");
        /* Skip this filter for content other than text/html or form data. */
        if ((null != request.getContentType()) && !(request.getContentType().startsWith("text/html")) && !(request.getContentType().startsWith("application/x-www-form-urlencoded"))) {
            // A request with no content type is still processed; only an explicit type other than
            // HTML or form data passes through unwrapped.
            chain.doFilter(request, response);
            return;
        }

        response.setContentType("text/html; charset=utf-8");

        // Downstream output is buffered in full, so that closing form tags can be rewritten before
        // anything reaches the client.
        CharResponseWrapper wrappedResponse = new CharResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, wrappedResponse);

        // Perform string (character) processing here.....
        if (wrappedResponse.getWriterUsed()) {
            String source = wrappedResponse.toString();
            if (source.length() > 0) {
                // Empty writer output is not rewritten; it falls through to the byte check below.
                CharArrayWriter caw = insertTrustedToken(source, httpServletRequest);

                PrintWriter out = response.getWriter();
                try {
                    // Content-Length counts encoded bytes, not characters: "é" is one char but two
                    // bytes in UTF-8. A failure here is only logged, and the body is still
                    // written.
                    response.setContentLength((caw.toString().getBytes(response.getCharacterEncoding())).length);
                } catch (Throwable t) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("failed to set Content-Length header.", t);
                    }
                }

                // Output the modified response stream
                out.write(caw.toString());
                // Return so that the byte path below does not rewrite and write the response a
                // second time.
                out.close();
                return;
            }
        }
        if (wrappedResponse.getOutputStreamUsed()) {

            // Get the wrapped response output as a byte array
            String encoding = wrappedResponse.getCharacterEncoding();

            // The bytes are decoded with the wrapper's encoding and written back as characters
            // through the real writer, not the output stream.
            CharArrayWriter caw = insertTrustedToken(new String(wrappedResponse.getBytes(), encoding), httpServletRequest);

            PrintWriter out = response.getWriter();
            try {
                response.setContentLength((caw.toString().getBytes(encoding)).length);
            } catch (Throwable t) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("failed to set Content-Length header.", t);
                }
            }

            // Output the modified response stream
            out.write(caw.toString());
            out.close();
        } else {
            LOG.info("No response content for this request");
        }
    }

    /**
     * Returns the source with two hidden inputs before every "</form". The match is case
     * sensitive. Example: "<form>a</form>b" splits into "<form>a" and ">b", giving "<form>a" + the
     * inputs + "\n</form>b". Source with no "</form" is copied unchanged.
     */
    private CharArrayWriter insertTrustedToken(final String source, HttpServletRequest httpServletRequest) throws IOException {
        /* Timestamp that seeds the trusted token */
        String rightNow = Long.toString(Calendar.getInstance().getTimeInMillis());

        // Stays empty if an SDKException is caught, and the hidden inputs are still written with
        // an empty token. Other exceptions leave the filter.
        String newValidBoeTrustedToken = "";
        try {
            IEnterpriseSessionSecurity enterpriseSession = (IEnterpriseSessionSecurity) ActionHelper.getEnterpriseSession(httpServletRequest);
            // The token is made from the same rightNow that goes into bttokents, so both fields of
            // one response carry one timestamp.
            newValidBoeTrustedToken = enterpriseSession.getSecuritySession().getTrustedToken(getInputs(), rightNow);

        } catch (SDKException.EncryptionError e) {
            LOG.warn("Encryption error", e);

        } catch (SDKException e) {
            LOG.warn("Cannot get trust token", e);
        }

        // split on form's close tag
        String[] chunks = source.split("</form");
        CharArrayWriter caw = new CharArrayWriter();
        // write each chunk followed by our inserts and the close tag
        for (int i = 0; i < chunks.length - 1; i++) {
            caw.write(chunks[i]);
            String bttoken1 = "<input type='hidden' name='bttokents' value='" + rightNow + "'>";
            caw.write(bttoken1); // adds the timestamp
            // The token is HTML-encoded because it sits in a single-quoted attribute. The
            // timestamp is digits only.
            String bttoken = "<input type='hidden' name='bttoken' value='" + Encoder.encodeHTML(newValidBoeTrustedToken) + "'>";
            caw.write(bttoken); // adds the trusted token
            // Restores the delimiter removed by split. The rest of the tag, such as ">", starts
            // the next chunk.
            caw.write("\n</form");
        }

        // write the rest of source after the last close tag
        caw.write(chunks[chunks.length - 1]);
        return caw;
    }

    /**
     * Returns the seed inputs for the trusted token. The default is an array
     * holding a single empty String.
     *
     * @return String[] the values to use as the seed inputs for the trusted
     *         token.
     */
    protected String[] getInputs() {
        // A new array on each call, so a caller changing it does not change the next default.
        // Subclasses override this to change the token seed.
        String[] inputs = { "" };
        return inputs;
    }

}
