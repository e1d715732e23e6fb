package com.esri.core.internal.tasks.e.a;

import com.esri.core.geometry.Envelope;

import java.util.Map;

/**
 * This class holds the request parameters for a GetMap request
 */
public class e extends i {

	private static final long serialVersionUID = 1L;
	private String[] e = null;
	private String f;
	private Envelope g_3;
	/**
	 * -1 marks an unset width or height. validate rejects it and anything lower, but 0 passes.
	 */
	private int h = -1;
	private int i = -1;
	String a_3;
	private boolean j;

	/**
	 * Creates a new request for a GetMap with the specified parameters
	 * 
	 * @param version
	 *            The WMS version to use
	 * @param layers
	 *            The layers that should be included in the GetMap result
	 * @param srs
	 *            The spatial reference system to use
	 * @param envelope
	 *            The bounding box
	 * @param width
	 *            The requested result image width
	 * @param height
	 *            The requested result image height
	 * @param format
	 *            The requested result image format
	 */
	public e(String version, String[] layers, String srs,
			Envelope envelope, int width, int height, String format,
			boolean transparent) {
		super("GetMap");

		this.b(version);

		// A null format falls back to PNG.
		if (format != null) {
			this.a_3 = format;
		} else {
			this.a_3 = "image/png";
		}

		this.e = layers;
		this.f = srs;
		this.a(envelope);
		this.a(width);
		this.b(height);

		this.j = transparent;
	}

	/**
	 * Gets the layers
	 */
	public String[] a() {
		return this.e;
	}

	/**
	 * Gets the spatial reference system
	 */
	public String b() {
		return this.f;
	}

	public void a(Envelope envelope) {
		this.g_3 = envelope;
	}

	public Envelope c() {
		return this.g_3;
	}

	public void a(int width) {
		this.h = width;
	}

	public int d() {
		return this.h;
	}

	public void b(int height) {
		this.i = height;
	}

	public int e() {
		return this.i;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> requestParams = super.generateRequestParams();
		requestParams.put("LAYERS",
				com.esri.core.internal.util.a.a(e, ","));
		// WMS 1.3.0 names the reference system parameter CRS; earlier versions call it SRS.
		requestParams.put("1.3.0".equals(b) ? "CRS" : "SRS", f);
		// When g.a(b, f) holds, the box is written Y first (ymin,xmin,ymax,xmax); otherwise it is
		// written X first (xmin,ymin,xmax,ymax).
		if (g.a(b, f)) {
			requestParams
					.put("BBOX",
							String.format(
									"%s,%s,%s,%s",
									Double.valueOf(g_3.getYMin()),
									Double.valueOf(g_3.getXMin()),
									Double.valueOf(g_3.getYMax()),
									Double.valueOf(g_3.getXMax())));
		} else {
			requestParams
					.put("BBOX",
							String.format(
									"%s,%s,%s,%s",
									Double.valueOf(g_3.getXMin()),
									Double.valueOf(g_3.getYMin()),
									Double.valueOf(g_3.getXMax()),
									Double.valueOf(g_3.getYMax())));
		}
		requestParams.put("WIDTH", Integer.toString(h));
		requestParams.put("HEIGHT", Integer.toString(i));
		requestParams.put("TRANSPARENT", j ? "TRUE" : "FALSE");

		StringBuilder sb = new StringBuilder("");
		// STYLES needs one empty entry per layer, so n layers give n-1 commas. For example, 3
		// layers give ",,". The layers array must be non-null here.
		for (int x = 1; x < e.length; x++) {
			sb.append(",");
		}

		requestParams.put("STYLES", sb.toString());

		if (a_3 != null && a_3.length() > 0) {
            requestParams.put("FORMAT", this.a_3);
		}

		return requestParams;
	}

	@Override
	public boolean validate() {
		if (f() == null || f().length() <= 0) {
			return false;
		}

		if (e == null || e.length <= 0) {
			return false;
		}

		if (f == null) {
			return false;
		}

		if (g_3 == null) {
			return false;
		}

		if (h <= -1) {
			return false;
		}

		if (i <= -1) {
			return false;
		}

		return true;
	}
}
