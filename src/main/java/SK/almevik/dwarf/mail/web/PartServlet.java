/*
 * Sends one message, or one MIME part of it, to the browser, chosen by the uid request parameter
 * from the folder held in the session's Webmail. With "error" set, the whole message is streamed.
 * With "source" set, the selected part's raw bytes are streamed. Otherwise its decoded content is
 * streamed. The folder is opened read-only and closed in a finally block, and any MailException is
 * wrapped in a ServletException.
 */
package SK.almevik.dwarf.mail.web;

import SK.almevik.dwarf.mail.MailException;
import SK.almevik.dwarf.mail.mime.MimePart;
import SK.almevik.dwarf.mail.store.MailFolder;
import SK.almevik.dwarf.mail.store.MailMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PartServlet extends HttpServlet {
	/**
	 * Yields "null" after the slash when the package manifest gives no implementation version.
	 */
	public String getServletInfo() {
		Class cl = getClass();
		return cl.getName() + "/" + cl.getPackage().getImplementationVersion();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException,IOException
	{
		try {
			String uidString = request.getParameter("uid");
			if (uidString == null)
				throw new ServletException("Missing UID parameter");
			// A non-numeric uid throws NumberFormatException, which this method does not catch.
			long messageUid = Long.parseLong(uidString);

			boolean sourceOnly = request.getParameter("source") != null;
			boolean errorMessage = request.getParameter("error") != null;

			HttpSession session = request.getSession();
			Webmail webmail = (Webmail) session.getAttribute("webmail");
			if (webmail == null)
				throw new ServletException("User session has expired");

			MailFolder folder = webmail.getFolder();
			try {
				folder.open(MailFolder.READ_ONLY);

				MailMessage msg = folder.getMessage(messageUid);

				// Used for the whole-message error view and for any part that has no Content-Type
				// header.
				String contentType = "text/plain; charset=us-ascii";
				MimePart mimePart = null;
				long size = 0;
				if (!errorMessage) {
					mimePart = msg.getMimePart();
					String part = request.getParameter("part");
					// For example, "2.1" calls getMimePart(1) and then getMimePart(0), which
					// selects the first subpart of the second part.
					if (part != null) {
						// part path is a dot separated list of 1-based part numbers
						for (StringTokenizer st=new StringTokenizer(part, "."); st.hasMoreTokens();) {
							int number = Integer.parseInt(st.nextToken());
							mimePart = mimePart.getMimePart(number - 1);
						}
					}
					if (mimePart.getHeader("Content-Type", null) != null)
						contentType = mimePart.getHeader("Content-Type", null);
					size = mimePart.getRawSize();
				}
				else {
					size = msg.getSize();
				}

				response.setContentType(contentType);
				// message content is shown in a sandbox with its own origin
				response.setHeader("Content-Security-Policy", "sandbox");
				response.setHeader("X-Content-Type-Options", "nosniff");
				// Only the raw and whole-message cases know their byte count in advance, because
				// decoding changes the length.
				if (sourceOnly || errorMessage) response.setContentLength((int) size);

				InputStream in = null;
				try {
					if (errorMessage) {
						in = msg.getInputStream();
					}
					else if (sourceOnly) {
						in = mimePart.getRawInputStream();
					}
					else {
						in = mimePart.getDecodedInputStream();
					}

					OutputStream out = response.getOutputStream();

					byte[] buf = new byte[4096];
					int len;
					// Copies until read returns -1; a zero-length read keeps the loop going.
					while ((len = in.read(buf)) >= 0) {
						out.write(buf, 0, len);
					}
				}
				finally {
					// Any failure on close is ignored, even when no stream was obtained, so the
					// outer finally still closes the folder.
					try { in.close(); } catch (Exception e) {}
				}
			}
			finally {
				folder.close(false);
			}
		}
		catch (MailException me) {
			throw new ServletException("Error while getting folder", me);
		}
	}
}
