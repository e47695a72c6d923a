/*
 * Serves as the root of a value tree and adds a reentrant read/write lock plus weakly held
 * listeners that receive the set of changed nodes after each commit. Child lookups and evaluation
 * on this root take the read lock, and since eval recurses inside it, a whole evaluation runs
 * under one read hold. Inherited mutators take no lock, so writers must wrap them in lockWrite and
 * unlockWrite to exclude evaluations.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;
import com.evbetia.player.util.WeakListenerList;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ValueTree extends ValueNode {

	public interface IValueListener extends IListener<ValueTree, Set<ValueNode>> {
	}

	public static class ValueListenerList extends
			WeakListenerList<ValueTree, Set<ValueNode>> {
	};

	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	ValueListenerList changeListeners = new ValueListenerList();
	/**
	 * Only stored and returned here.
	 */
	volatile boolean supressErrors = false;

	public boolean commitChanges() {
		return commitChanges(null);
	}

	@Override
	protected synchronized boolean commitChanges(Set<ValueNode> incDiffNodes) {
		boolean incChanges;
		synchronized (changeListeners) {
			incChanges = !changeListeners.isEmpty();
			if (incChanges) {
				if (incDiffNodes == null) {
					incDiffNodes = new HashSet<ValueNode>();
				}
			}
		}
		boolean changed = super.commitChanges(incDiffNodes);
		if (changed && incChanges) {
			synchronized (changeListeners) {
				changeListeners.update(this, incDiffNodes);
			}
		}
		return changed;
	}

	public void addListener(IValueListener listener) {
		synchronized (changeListeners) {
			changeListeners.addListener(listener);
		}
	}

	/**
	 * Returns the held lock; release it with unlockRead or by unlocking the returned lock, but not
	 * both.
	 */
	public ReentrantReadWriteLock.ReadLock lockRead() {
		ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
		readLock.lock();
		return readLock;
	}

	public void unlockRead() {
		lock.readLock().unlock();
	}

	public ReentrantReadWriteLock.WriteLock lockWrite() {
		ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		return writeLock;
	}

	public void unlockWrite() {
		lock.writeLock().unlock();
	}
	
	@Override
	public boolean hasChildren() {
		lockRead();
		try {
			return super.hasChildren();
		} finally {
			unlockRead();
		}
	}

	@Override
	public ValueNode getChild(String name) {
		lockRead();
		try {
			return super.getChild(name);
		} finally {
			unlockRead();
		}
	}

	@Override
	public boolean hasChild(String name) {
		lockRead();
		try {
			return super.hasChild(name);
		} finally {
			unlockRead();
		}
	}

	@Override
	protected EvalResult eval(String source, String expression,
			String[] path, int nodeIndex, int pathOffset) {
		lockRead();
		try {
			return super.eval(source, expression, path, nodeIndex, pathOffset);
		} finally {
			unlockRead();
		}
	}

	public boolean isSupressErrors() {
		return supressErrors;
	}

	public void setSupressErrors(boolean supressErrors) {
		this.supressErrors = supressErrors;
	}
	
}
