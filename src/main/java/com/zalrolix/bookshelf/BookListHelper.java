/*
 * Prepares, filters, groups and sorts the bookshelf's Book lists in place, using cached per-book
 * info from CacheManager. prepareBooksWithCache turns each book's comma-separated group and term
 * strings into integer lists that filterBooks later reads. buildSeriesList counts books per series
 * for a series picker, and sortBooks orders books using a composite target position key. Most
 * methods tolerate a null list, but filterByGroup and filterByTerm iterate it directly.
 */
package com.zalrolix.bookshelf;

import android.content.Context;
import android.util.SparseArray;

import com.taldaro.cache.CacheManager;
import com.taldaro.cache.CachedBookInfo;
import com.zalrolix.util2.BookCompletion;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Series;
import com.zalrolix.rest.response.dao.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class BookListHelper {

	/**
	 * Mutates the given Book with its cached info, if any, and returns the same instance.
	 */
	public static Book applyCachedInfo(Context c, Book b) {
		CachedBookInfo info = CacheManager.getInstance(c).getCachedBookInfo(b.bid);
		if (info != null) {
			b.set(info);
		}
		return b;
	}
	public static ArrayList<Book> prepareBooks(Context c,
			ArrayList<Book> books) {
		return prepareBooksWithCache(c, books, false);
	}

	/**
	 * Parsed values are deduplicated in first-seen order, so "3,1,3" yields [3, 1]; a string of
	 * only commas leaves the list null, and a list that already exists is appended to rather than
	 * rebuilt.
	 */
	public static ArrayList<Book> prepareBooksWithCache(Context c,
			ArrayList<Book> books, boolean online) {
		Map<String, CachedBookInfo> infoMap = CacheManager.getInstance(c).getAllCachedBookInfo();
		if (books != null) {
			for (Book b : books) {
				if (b.groups != null) {
					// Empty pieces, as "1,,2" or "" give, are skipped; Integer.parseInt still throws
					// NumberFormatException on any other non-numeric piece.
					String[] gs = b.groups.split(",");
					for (String g : gs) {
						if (g.isEmpty()) {
							continue;
						}
						if (b.groupList == null) {
							b.groupList = new ArrayList<Integer>();
						}
						if (!b.groupList.contains(Integer.parseInt(g))) {
							b.groupList.add(Integer.parseInt(g));
						}
					}
				}
				if (b.terms != null) {
					String[] ts = b.terms.split(",");
					for (String t : ts) {
						if (t.isEmpty()) {
							continue;
						}
						if (b.termsList == null) {
							b.termsList = new ArrayList<Integer>();
						}
						if (!b.termsList.contains(Integer.parseInt(t))) {
							b.termsList.add(Integer.parseInt(t));
						}
					}
				}
				// After applying, the entry stored under info.bookId is removed from the map, so a
				// later book in the list whose bid matches that key is not updated again.
				CachedBookInfo info = infoMap.get(b.bid);
				if (info != null) {
					b.set(info);
					infoMap.remove(info.bookId);
				}
			}
		}
		return books;
	}

	/**
	 * Unlike prepareBooksWithCache, every book whose bid matches is updated, so duplicates all
	 * receive the info.
	 */
	public static void applyCachedInfoById(Context c,
			ArrayList<Book> books, String bookId) {
		CachedBookInfo info = CacheManager.getInstance(c)
				.getCachedBookInfo(bookId);
		if (info != null) {
			if (bookId != null && books != null) {
				for (final Book book : books) {
					if (bookId.equals(book.bid)) {
						book.set(info);
					}
				}
			}
		}
	}

	/**
	 * A filterTerm of -2 means group membership alone; any other value also requires ser_idx to
	 * equal filterTerm. Books with a null groupList never match.
	 */
	private static ArrayList<Book> filterByGroup(ArrayList<Book> list, int filter, int filterTerm) {
		ArrayList<Book> newList = new ArrayList<Book>();
		for (Book b : list) {
			if (filterTerm != -2) {
				if (b.groupList != null && b.groupList.contains(filter) && b.ser_idx == filterTerm) {
					newList.add(b);
				}
			} else {
				if (b.groupList != null && b.groupList.contains(filter)) {
					newList.add(b);
				}
			}
		}
		return newList;
	}

	/**
	 * A level other than -2 takes priority and matches lev_idx; otherwise books are matched on
	 * ser_idx. With both -2 the input list itself is returned, not a copy.
	 */
	private static ArrayList<Book> filterBySeriesOrLevel(ArrayList<Book> list,
			int series, int level) {
		if (series == -2 && level == -2) {
			return list;
		}
		ArrayList<Book> newList = new ArrayList<Book>();
		if (list != null) {
			for (Book b : list) {
				if (level != -2) {
					if (b.lev_idx == level) {
						newList.add(b);
					}
				} else {
					if (b.ser_idx == series) {
						newList.add(b);
					}
				}
			}
		}
		return newList;
	}

	/**
	 * A filter of -2 returns the input unchanged. Type 1 filters by group, type 2 by term, and any
	 * other type passes filter as the series and filterTerm as the level.
	 */
	public static ArrayList<Book> filterBooks(ArrayList<Book> list, int type,
			int filter, int filterTerm, int filterSeries) {
		if (filter == -2) {
			return list;
		}
		switch (type) {
		case 1:
			return filterByGroup(list, filter, filterTerm);
		case 2:
			return filterByTerm(list, filter, filterTerm, filterSeries);
		default:
			return filterBySeriesOrLevel(list, filter, filterTerm);
		}
	}

	/**
	 * With filterTerm -2 this delegates to group filtering on filter; otherwise it matches
	 * termsList against filterTerm, and ser_idx against series unless series is -2.
	 */
	private static ArrayList<Book> filterByTerm(ArrayList<Book> list, int filter, int filterTerm, int series) {
		if (filterTerm == -2) {
			return filterByGroup(list, filter, filterTerm);
		}
		ArrayList<Book> newList = new ArrayList<Book>();
		for (Book b : list) {
			if (series != -2) {
				if (b.termsList != null && b.termsList.contains(filterTerm) && b.ser_idx == series) {
					newList.add(b);
				}
			} else {
				if (b.termsList != null && b.termsList.contains(filterTerm)) {
					newList.add(b);
				}
			}
		}
		return newList;
	}

	// unread or completed
	public static ArrayList<Book> filterByStatus(ArrayList<Book> list,
			int filter) {
		// FILTER_ALL returns the original list; any filter other than the three known values
		// yields an empty list, because the inner switch has no default.
		switch (filter) {
		case BookshelfPrefs.FILTER_ALL:
			return list;
		}
		ArrayList<Book> newList = new ArrayList<Book>();
		if (list != null) {
			for (Book b : list) {
				switch (filter) {
				// unread
				case BookshelfPrefs.FILTER_NOT_YET:
					if (!BookCompletion.isBookComplete(b)) {
						newList.add(b);
					}
					break;
				// completed
				case BookshelfPrefs.FILTER_DONE:
					if (BookCompletion.isBookComplete(b)) {
						newList.add(b);
					}
					break;
				}
			}
		}
		return newList;
	}

	/**
	 * The "All" entry uses Integer.MIN_VALUE and the expired entry Integer.MAX_VALUE as
	 * difficulty, so after the sort they sit first and last with series between. Collections.sort
	 * is stable, so series of equal difficulty keep SparseArray order, which is ascending ser_idx.
	 */
	public static ArrayList<Series> buildSeriesList(ArrayList<Book> list, ArrayList<Book> expiredList) {
		ArrayList<Series> series = new ArrayList<Series>();

		SparseArray<Series> seriesMap = groupBySeries(list);
		if (list != null) {
			series.add(new Series("All", Series.ID_ALL, Integer.MIN_VALUE, list.size(), false));
		}
		for (int i = 0; i < seriesMap.size(); ++i) {
			series.add(seriesMap.get(seriesMap.keyAt(i)));
		}

		if (expiredList != null && expiredList.size() > 0) {
			int id = Series.ID_EXPIRED;
			series.add(new Series("\uB9CC\uB8CC\uB41C \uCC45" /*"Expired Books"*/, id, Integer.MAX_VALUE,
					expiredList.size(), false));
		}
		Collections.sort(series, (s1, s2) -> {
			return s1.difficult == s2.difficult ? 0 : s1.difficult < s2.difficult ? -1 : 1;
		});

		return series;
	}

	/**
	 * Each series takes its title and difficulty from the first book seen with that ser_idx; its
	 * count then tallies every book in the series.
	 */
	private static SparseArray<Series> groupBySeries(ArrayList<Book> books) {
		SparseArray<Series> seriesMap = new SparseArray<>();
		if (books != null && books.size() > 0) {
			for (Book b : books) {
				Series series = seriesMap.get(b.ser_idx);
				if (series == null) {
					series = new Series(b.ser_title, b.ser_idx, b.difficult, 0, true);
					seriesMap.put(b.ser_idx, series);
				}
				series.count += 1;
			}
		}
		return seriesMap;
	}

	/**
	 * For licensed users, non-expired books come before expired ones; for others, larger
	 * latest_time values come first. Ties in both cases fall back to compareBooks.
	 */
	public static void sortBooks(ArrayList<Book> list, User user) {
		if (list != null) {
			Collections.sort(list, (b1, b2) -> (ClientUtils.isLicensedUser(user))
					?
					// licensed user
					(b1.expired == b2.expired
							?
							// both active or both expired
							BookListHelper.compareBooks(b1, b2)
							:
							// either expired book last
							(b1.expired ? 1 : -1))
					: (b1.latest_time == b2.latest_time ? BookListHelper.compareBooks(b1, b2)
							: (b1.latest_time < b2.latest_time ? 1 : -1))
			);
		}
	}

	/**
	 * Ordering is ascending by target sort key, then difficulty, then lev_idx, then title via
	 * String.compareTo.
	 */
	private static int compareBooks(Book b1, Book b2) {
		return (sortKey(b1.target_group, b1.target_row) == sortKey(b2.target_group, b2.target_row)
				?
				// same target position. compare each book's difficulty
				(b1.difficult == b2.difficult
						?
						// same difficulty. compare each book's level
						(b1.lev_idx == b2.lev_idx
								?
								// same level. compare each book's titles
								b1.title.compareTo(b2.title)
								:
								(b1.lev_idx < b2.lev_idx ? -1 : 1))
						: (b1.difficult < b2.difficult ? -1 : 1))
				:
				(sortKey(b1.target_group, b1.target_row) < sortKey(b2.target_group, b2.target_row) ? -1 : 1));
	}

	/**
	 * Examples: group 2 row 3 gives 20003, group 2 row -1 gives 29999 (after every listed row of
	 * that group up to 9999), and group 0 row 5 gives 10000005, placing ungrouped books after
	 * grouped ones for groups below 1000.
	 */
	private static int sortKey(int group, int row) {
		if (group <= 0) {
			return row + 10000000;
		}
		return row <= -1 ? group * 10000 + 9999 : group * 10000 + row;
	}
}
