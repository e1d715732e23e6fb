package com.galrotra.coredata.usercontent;

/**
 * Filled by Gson from ExportUserContentAttachmentResponse. The reply carries nothing the app
 * reads: its presence marks the part as received.
 */
public class ONXSendUserContentAttachmentResponse {
}
