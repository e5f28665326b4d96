/*
 * Holds CrnViewInfo entries in a synchronized Vector, with a clone that rebuilds every entry and a
 * lookup by group, project and language.
 */
package de.dalbeto.android.cisrun;

import java.util.ConcurrentModificationException;
import java.util.Vector;

public class CrnViewInfoVec extends Vector<CrnViewInfo> {

	private static final long serialVersionUID = 2209237044456425323L;

	@Override
	public synchronized Object clone() {
		CrnViewInfoVec crnViewVec = new CrnViewInfoVec();

		for (CrnViewInfo crnView : this) {
			crnViewVec.add(new CrnViewInfo(crnView));
		}

		return crnViewVec;
	}

	/**
	 * Group and project match ignoring case, language exactly; the first match wins, and no match
	 * or a concurrent change during iteration yields null.
	 */
	public CrnViewInfo find(String grpName, String prjName, String language) {
		try {
			for (CrnViewInfo crnView : this) {
				if (crnView.getCrnInfo().getGroupname().equalsIgnoreCase(grpName)
						&& crnView.getCrnInfo().getProjectname().equalsIgnoreCase(prjName)
						&& crnView.getLanguage().equals(language)) {
					return crnView;
				}
			}
		} catch (ConcurrentModificationException ex) {
			ex.printStackTrace();
		}

		return null;
	}
}
