package ru.taltavia.faktura.jur.ui.fragment;

import ru.taltavia.faktura.network.AbstractSession;

/**
 * Use this class as a base class of fragments, that can be opened before session is active.
 *
 * @see ru.taltavia.faktura.network.AbstractSession.AvailableHost
 */
public abstract class BeforeLoginDataDroidFragment extends DataDroidFragment
		implements AbstractSession.AvailableHost {

	/**
	 * Always true, so subclasses stay usable with no active session.
	 */
	@Override
	public boolean availableWithoutSession() {
		return true;
	}
}
