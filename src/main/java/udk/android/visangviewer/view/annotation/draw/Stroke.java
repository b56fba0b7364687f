/*
 * Holds one annotation stroke's page, color, opacity, thickness, zoom and drawing model, plus the
 * file and id values used for XFDF. Export is delegated to the model as a DrawInterface, and the
 * model keeps the generated XFDF so getXFDF can reuse it.
 */
package udk.android.visangviewer.view.annotation.draw;

import java.io.Serializable;
import java.util.UUID;

public class Stroke implements Serializable {
	private static final long serialVersionUID = 4307821248385369249L;
	
	private String uid;
	private int page;
	private int color;
	private int opacity;
	private float thick;
	private DrawModel model;
	/**
	 * Zero until setZoom; at zero, export scales every coordinate to 0 before conversion.
	 */
	private float zoom;
	
	private String href, originalId, modifiedId;
	
	/**
	 * Counts exportToXFDF calls, including those made through getXFDF when nothing is cached yet.
	 */
	private int exportCount = 0;
	
	public Stroke(int page, int color, int opacity, float thick, DrawModel model) {
		// Strokes made here get a new random UUID; the other constructor keeps the uid it is
		// given.
		String uid = UUID.randomUUID().toString();
		init(uid, page, color, opacity, thick, model);
	}
	
	public Stroke(String uid, int page, int color, int opacity, float thick, DrawModel model) {
		this.init(uid, page, color, opacity, thick, model);
	}
	
	private void init(String uid, int page, int color, int opacity, float thick, DrawModel model) {
		this.uid = uid;
		this.page = page;
		this.color = color;
		this.opacity = opacity;
		this.thick = thick;
		this.model = model;
	}
	
	public String getUid() {
		return uid;
	}

	public int getPage() {
		return page;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
	
	public int getOpacity() {
		return opacity;
	}

	public float getThick() {
		return thick;
	}
	
	public void setThick(float thick) {
		this.thick = thick;
	}

	public DrawModel getModel() {
		return model;
	}
	
	public float getZoom() {
		return this.zoom;
	}
	
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
	
	public int getExportCount() {
		return exportCount;
	}
	
	/**
	 * XFDF제작에 필요한 정보 set.
	 */
	public void setXfdfInfo(String href, String originalId, String modifiedId) {
		this.href       = href;
		this.originalId = originalId;
		this.modifiedId = modifiedId;
	}
	
	public String exportToXFDF() {
		exportCount++;
		// Throws ClassCastException if the model does not implement DrawInterface; href and the
		// ids stay null until setXfdfInfo is called.
		return ((DrawInterface)model).exportToXFDF(this, href, originalId, modifiedId);
	}
	
	public String exportGesturePoint() {
		return null;
	}

	/**
	 * 만들어진 xfdf가 있으면 return, 없으면 exportToXFDF() 호출후 return.
	 */
	public String getXFDF() {
		String xfdf = ((DrawInterface) model).getXfdf();
		if(xfdf != null)	return xfdf;
		
		return exportToXFDF();
	}
}
