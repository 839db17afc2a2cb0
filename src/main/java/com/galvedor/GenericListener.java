package com.galvedor;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * A set of listeners of one type. Listeners may add or remove listeners while being notified.
 * 
 * @param <T> The listener type
 */
public class GenericListener<T>
{
	private final Set<T> listeners = new CopyOnWriteArraySet<>();

	public GenericListener(Class<T> listenerClass)
	{
	}

	/** @return true if the listener was not already added */
	public boolean addListener(T listener)
	{
		return listeners.add(listener);
	}

	/** @return true if the listener was added before */
	public boolean removeListener(T listener)
	{
		return listeners.remove(listener);
	}

	/** Runs the action on each listener, as the set stood when the call began */
	public void forEach(Consumer<? super T> action)
	{
		listeners.forEach(action);
	}
}
