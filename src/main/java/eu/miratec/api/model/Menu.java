package eu.miratec.api.model;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Basic data model for a menu, used by MiraTec. Menus contain one or more {@link #getDays()}, which contain one or more {@link Meal}.
 * <p>
 * In order to make retrieving meals from menus easier, this class provides {@link #getMeals()}, which returns an iterable with all
 * meals for all days in the menu.
 * 
 * @see Day
 * @see #getMeals()
 */
public class Menu {

	private List<Day> days;

	public List<Day> getDays() {
		return days;
	}

	/**
	 * This is a convenience method to allow iteration over all meals contained in this menu.
	 * 
	 * @see DateMealIterator
	 * @see EmptyIterator
	 * @see DateAndMeal
	 */
	public Iterable<DateAndMeal> getMeals() {
		return iterable;
	}

	/**
	 * Each iterator() call starts a fresh pass over the current days list, so the Iterable can be
	 * reused.
	 */
	private Iterable<DateAndMeal> iterable = new Iterable<DateAndMeal>() {

		@Override
		public Iterator<DateAndMeal> iterator() {
			// If days is null, this line throws. An empty list gets an iterator that yields
			// nothing.
			Iterator<Day> dayIterator = getDays().iterator();
			if (getDays().size() == 0) {
				return new EmptyIterator<DateAndMeal>();
			}
			return new DateMealIterator(dayIterator);
		}			
		
	};

	// Walks through the meals of all days, skipping days without meals
	private static class DateMealIterator implements Iterator<DateAndMeal> {

		private Iterator<Meal> mealIterator = null;
		private Iterator<Day> dayIterator;
		private Day currentDay = null;

		public DateMealIterator(Iterator<Day> dayIterator) {
			this.dayIterator = dayIterator;
		}

		@Override
		public boolean hasNext() {
			// The first day is loaded lazily on the first hasNext() call.
			if (mealIterator == null) {
				if (!dayIterator.hasNext()) {
					return false;
				}
				nextDay();
			}
			// This skips days whose meal list is empty. For example, with days of 0, 2 and 0
			// meals, next() yields two items.
			while (!mealIterator.hasNext() && dayIterator.hasNext()) {
				nextDay();
			}
			return mealIterator.hasNext();
		}

		/**
		 * The day's meal list must not be null.
		 */
		private void nextDay() {
			this.currentDay = dayIterator.next();
			mealIterator = currentDay.getMeals().iterator();
		}

		@Override
		public DateAndMeal next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// hasNext() has already advanced currentDay, so the date paired here belongs to the
			// meal's own day.
			return new DateAndMeal(this.currentDay.getDate(), mealIterator.next());
		}

		@Override
		public void remove() {
			// Removal is never supported, either here or in EmptyIterator.
			throw new UnsupportedOperationException();
		}

	}

	// This iterator is used for menus without days
	private static class EmptyIterator<T> implements Iterator<T> {

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public T next() {
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
