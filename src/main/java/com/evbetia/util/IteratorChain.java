package com.evbetia.util;

import com.google.common.collect.ForwardingIterator;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Iterates the first iterator, then the second one. remove() acts on the iterator that returned
 * the last element.
 */
public class IteratorChain<E> extends ForwardingIterator<E> {
  private final Iterator<E> chain;

  public IteratorChain(Iterator<E> first, Iterator<E> second) {
    chain = Iterators.concat(first, second);
  }

  @Override
  protected Iterator<E> delegate() {
    return chain;
  }
}
