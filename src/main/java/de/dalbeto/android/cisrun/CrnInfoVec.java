/*
 * Holds the project list as a copy-on-write list of CrnInfo, kept in compareTo order by
 * addOrUpdate. Lookups match group and project ignoring case. Each project can be expanded into
 * one view entry per configured language.
 */
package de.dalbeto.android.cisrun;

import java.util.ConcurrentModificationException;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrnInfoVec extends CopyOnWriteArrayList<CrnInfo> {

	private static final long serialVersionUID = 404326559396156284L;

	public CrnInfoVec() {
		super();
	}

	@Override
	public Object clone() {
		// Deep copy: each element is copied through the CrnInfo copy constructor, so changes to
		// the clone do not reach the original entries.
		CrnInfoVec prjdsc = new CrnInfoVec();
		for (CrnInfo pi : this) {
			prjdsc.add(new CrnInfo(pi));
		}
		return prjdsc;
	}

	public CrnInfo find(String group, String project) {
		try {
			for (CrnInfo desc : this) {
				if (desc.getGroupname().equalsIgnoreCase(group) && desc.getProjectname().equalsIgnoreCase(project))
					return desc;
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized CrnInfo addOrUpdate(CrnInfo prjdesc) {
		int loc = 0;
		// Walks the list in sorted order. A same-named entry is updated in place and returned;
		// otherwise the new entry is inserted before the first larger one, or appended at the end.
		for (CrnInfo desc : this) {
			if (desc.getGroupname().equalsIgnoreCase(prjdesc.getGroupname())
					&& desc.getProjectname().equalsIgnoreCase(prjdesc.getProjectname())) {
				desc.updateFrom(prjdesc);
				return desc;
			} else if (prjdesc.compareTo(desc) < 0) {
				this.add(loc, prjdesc);
				return prjdesc;
			}
			loc++;
		}
		this.add(prjdesc);
		return prjdesc;
	}

	public CrnViewInfoVec getCrnViewInfoVec() {
		CrnViewInfoVec prjdsc = new CrnViewInfoVec();
		for (CrnInfo info : this) {
			// Passes reload as true, so every project's language file is reread here.
			for (String lng : info.getLanguages(true)) {
				prjdsc.add(new CrnViewInfo(info, lng));
			}
		}
		return prjdsc;
	}

}
