/*
 * A one-shot boolean flag built on a CountDownLatch with a count of one, or zero when created
 * signalled. setTrue counts the latch down, any extra call has no effect, and all waiters are
 * released.
 */
package com.fentavik.lib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromisedCondition
{
	public PromisedCondition()
	{
		this(false);
	}

	public PromisedCondition(boolean isSignalled)
	{
		trigger = new CountDownLatch(isSignalled ? 0 : 1);
	}

	protected CountDownLatch trigger;

	public void setTrue()
	{
		trigger.countDown();
	}

	public boolean isTrue()
	{
		return trigger.getCount() <= 0;
	}

	public void await() throws InterruptedException
	{
		trigger.await();
	}

	public void awaitSafe()
	{
		// Keeps waiting through interrupts and re-sets the interrupt flag at the end, so it
		// returns only once the condition is true.
		boolean interrupted = false;
		while(true)
		{
			try
			{
				trigger.await();
				break;
			}
			catch(InterruptedException e)
			{
				interrupted = true;
			}
		}
		if(interrupted)
			Thread.currentThread().interrupt();
	}

	public boolean awaitSafe(long timeoutMs)
	{
		try
		{
			return trigger.await(timeoutMs, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		return false;
	}
}
