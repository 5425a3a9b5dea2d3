/*
 * Adds, lists and removes item bookmarks in JEI's bookmark list through reflection, so one body of
 * code runs against three list layouts that it detects at run time. Every public call first runs
 * detectProfile, which finds the live list object and binds the methods that layout offers into
 * instance fields. inject and clear then branch on the detected profile. Stacks become typed
 * ingredients, and for P1 and P2 also bookmark objects, before they are added, and each added
 * value is remembered in ours so clear removes only those, by editing the list's own collections.
 * A static trace and the last profile and clear mode are kept for diagnostics.
 */
package com.synora.packai.client.jei;

import com.synora.packai.PackAiMod;
import com.synora.packai.client.routes.ItemManagerBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class JeiBookmarkBridge implements ItemManagerBridge {
	/**
	 * Class names compared against or loaded with Class.forName; if JEI renames one, the matching
	 * profile goes undetected or an optional lookup stays unbound.
	 */
	private static final String BOOKMARK_LIST_CN = "mezz.jei.gui.bookmarks.BookmarkList";
	private static final String INGREDIENT_BOOKMARK_CN = "mezz.jei.gui.bookmarks.IngredientBookmark";
	private static final String I_BOOKMARK_CN = "mezz.jei.gui.bookmarks.IBookmark";
	private static final String I_ELEMENT_CN = "mezz.jei.gui.overlay.elements.IElement";

	/**
	 * Detected JEI list layouts, tried in the order P1, P2, P3; NONE means no usable list was
	 * found. profileToCapability maps them to FULL, FULL, APPEND_ONLY and NONE.
	 */
	private enum Profile {
		P1,
		P2,
		P3,
		NONE
	}

	/**
	 * Static, so these report the most recent detection or clear by any instance; they are read
	 * through profileCode and lastClearMode.
	 */
	private static String lastProfileCode = "NONE";
	private static String lastClearMode = "NONE";
	private static final String CLEAR_MODE_SILENT = "SILENT";

	/**
	 * Private field names read by reflection in clear: the first two on a P1 or P2 list, and the
	 * last two as alternatives on a P3 list, tried in that order.
	 */
	private static final String F_BOOKMARKS_LIST = "bookmarksList";
	private static final String F_BOOKMARKS_SET = "bookmarksSet";
	private static final String F_INGREDIENT_LIST = "ingredientList";
	private static final String F_LIST_LEGACY = "list";

	/**
	 * Diagnostic steps of the latest detectProfile run, cleared when it starts and then appended
	 * to by the clear paths that follow; shared by all instances and not synchronized.
	 */
	private static final List<String> LAST_TRACE = new ArrayList<>();

	/**
	 * Returns a copy, so callers can keep it while later calls clear and refill the trace.
	 */
	public static List<String> trace() {
		return new ArrayList<>(LAST_TRACE);
	}

	private static void traceAdd(String line) {
		try {
			LAST_TRACE.add(line);
		} catch (RuntimeException ignored) {
			// traceback는 절대 본 경로를 깨지 않는다.
		}
	}

	/**
	 * Returns the first of the given names declared directly on clz, made accessible, or null if
	 * none matches; inherited fields are not found.
	 */
	private static Field declaredFieldOrNull(Class<?> clz, String... names) {
		for (String name : names) {
			try {
				Field f = clz.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException ignored) {
				// 계속 시도
			}
		}
		return null;
	}

	/**
	 * Keyed by item registry id from uid (under P1 and P2 with the stack's data, as two variants of
	 * an item can both be added there), so injecting the same item again replaces the stored
	 * value instead of adding a second entry. Under P3 it holds typed ingredients; under P1 and P2
	 * it holds bookmark objects.
	 */
	private final Map<String, Object> ours = new LinkedHashMap<>();

	/**
	 * Reflective handles bound by bindListApis for the detected layout and reused across calls; a
	 * later detection overwrites only the handles its own profile binds.
	 */
	private Method mAddWithoutNotify;
	private Method mAddToList;
	private Method mContains;
	private Method mRemoveBookmark;
	private Method mRemoveTyped;
	private Method mNotify;
	private Method mGetElements;
	private Method mGetIngredientList;
	private Method mGetTypedIngredient;
	private Method mGetElement;
	private Method mIngredientBookmarkCreate;
	private Method mRuntimeCreateTyped;
	private Method mManagerCreateTyped;

	/**
	 * Looked up on the first overlay class seen, then reused for every later overlay.
	 */
	private Field fBookmarkList;
	private Class<?> iBookmarkClass;

	/**
	 * Runs a full detection, which clears the trace, on each call instead of caching, so the
	 * answer follows JEI's current state.
	 */
	@Override
	public Capability capability() {
		return profileToCapability(detectProfile(null).profile);
	}

	public static String profileCode() {
		return lastProfileCode;
	}

	public static String lastClearMode() {
		return lastClearMode;
	}

	/**
	 * Adds each non-empty stack and returns how many were added. A stack that fails is logged and
	 * skipped without stopping the rest. P3 skips a stack when an entry with the same item id
	 * already exists, whatever its data; P1 and P2 skip it when the list's contains reports an
	 * equal bookmark.
	 */
	@Override
	public int inject(List<ItemStack> stacks) {
		if (stacks == null || stacks.isEmpty()) {
			return 0;
		}
		Detected d = detectProfile(null);
		if (d.profile == Profile.NONE || d.list == null) {
			return 0;
		}
		Optional<IJeiRuntime> opt = PackAiJeiPlugin.runtime();
		if (opt.isEmpty()) {
			return 0;
		}
		IJeiRuntime rt = opt.get();
		int ok = 0;
		for (ItemStack stack : stacks) {
			if (stack == null || stack.m_41619_()) {
				continue;
			}
			try {
				ITypedIngredient<?> typed = createTyped(rt, stack);
				if (typed == null) {
					continue;
				}
				String uid = uid(stack);
				if (d.profile == Profile.P3) {
					// Without addToList nothing can be added under P3; the duplicate check is
					// optional and is skipped when getIngredientList is unbound.
					if (mAddToList == null) {
						continue;
					}
					if (mGetIngredientList != null) {
						List<?> ingList = (List<?>) mGetIngredientList.invoke(d.list);
						if (ingList != null && p3ListContainsUid(ingList, uid)) {
							continue;
						}
					}
					// Listeners are not notified per stack; a single notify follows the loop.
					mAddToList.invoke(d.list, typed, false);
					ours.put(uid, typed);
					ok++;
					continue;
				}

				Object bookmark = createBookmark(typed, rt.getIngredientManager());
				if (bookmark == null || mContains == null || mAddWithoutNotify == null) {
					continue;
				}
				if (!(Boolean) mContains.invoke(d.list, bookmark)) {
					mAddWithoutNotify.invoke(d.list, bookmark, false);
					// Keyed with the stack's data so two variants of one item are tracked
					// separately.
					ours.put(uid + "|" + stack.m_41783_(), bookmark);
					ok++;
				}
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge inject skip", e);
			}
		}

		// Separate try so a notify failure still returns the count of stacks already added; notify
		// runs only if something was added.
		try {
			if (ok > 0 && mNotify != null) {
				mNotify.invoke(d.list);
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge notify after inject", e);
		}
		return ok;
	}

	/**
	 * Removes only what this instance added and returns the number removed. All tracked values are
	 * forgotten before removal starts, so entries that could not be removed are not retried by a
	 * later clear. With no profile, no list or nothing tracked, it only resets tracking and
	 * records clear mode NONE.
	 */
	@Override
	public int clear() {
		Detected d = detectProfile(null);
		if (d.profile == Profile.NONE || d.list == null || ours.isEmpty()) {
			ours.clear();
			lastClearMode = "NONE";
			return 0;
		}
		List<Object> values = new ArrayList<>(ours.values());
		ours.clear();

		// Recorded before removal, so it reads SILENT even when the removal misses.
		lastClearMode = CLEAR_MODE_SILENT;
		int removed = clearSilent(d, values);

		// Direct collection edits bypass the list's own notification, so listeners are told once
		// here, even when nothing was removed.
		try {
			if (mNotify != null) {
				mNotify.invoke(d.list);
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge notify after clear", e);
		}
		return removed;
	}

	/**
	 * Dispatches on profile; a reflection failure or a NONE profile counts every value as a miss
	 * in the trace and returns 0.
	 */
	private static int clearSilent(Detected d, List<Object> values) {
		if (values.isEmpty()) {
			return 0;
		}
		try {
			if (d.profile == Profile.P3) {
				return clearSilentP3(d.list, values);
			}
			if (d.profile == Profile.P1 || d.profile == Profile.P2) {
				return clearSilentP12(d.list, values);
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			// silent path failed — record miss as all values
			traceAdd("clear miss: " + values.size());
			return 0;
		}
		traceAdd("clear miss: " + values.size());
		return 0;
	}

	/**
	 * Edits the list's private list and set directly; a value counts as removed if it left either
	 * collection.
	 */
	private static Integer clearSilentP12(Object list, List<Object> values) throws ReflectiveOperationException {
		Class<?> clz = list.getClass();
		Field fList;
		Field fSet;
		try {
			fList = clz.getDeclaredField(F_BOOKMARKS_LIST);
			fSet = clz.getDeclaredField(F_BOOKMARKS_SET);
		} catch (NoSuchFieldException e) {
			traceAdd("clear miss: " + values.size());
			return 0;
		}
		fList.setAccessible(true);
		fSet.setAccessible(true);

		Object listRaw = fList.get(list);
		Object setRaw = fSet.get(list);
		if (!(listRaw instanceof List<?> bookmarksList)) {
			traceAdd("clear miss: " + values.size());
			return 0;
		}
		if (!(setRaw instanceof Set<?> bookmarksSet)) {
			traceAdd("clear miss: " + values.size());
			return 0;
		}

		@SuppressWarnings("unchecked")
		List<Object> rawList = (List<Object>) bookmarksList;
		@SuppressWarnings("unchecked")
		Set<Object> rawSet = (Set<Object>) bookmarksSet;

		int removed = 0;
		for (Object tracked : values) {
			// The non-short-circuit | makes both removes run, keeping list and set in step; with
			// || a hit in the list would leave the value in the set.
			if (rawList.remove(tracked) | rawSet.remove(tracked)) {
				removed++;
			}
		}
		// For example, 5 tracked values with 3 found gives a result of 3 and the trace line "clear
		// miss: 2".
		int miss = values.size() - removed;
		if (miss > 0) {
			traceAdd("clear miss: " + miss);
		}
		return removed;
	}

	/**
	 * P3 values are typed ingredients, matched against the raw ingredient list by id and data
	 * rather than by equality.
	 */
	private static int clearSilentP3(Object list, List<Object> values)
			throws ReflectiveOperationException {
		List<?> ingredientList = p3IngredientList(list);
		if (ingredientList == null) {
			traceAdd("clear miss: " + values.size());
			return 0;
		}

		// Matches by item id and data, so one tracked value removes the entries equal to it but not
		// a user's bookmark of another variant of the item.
		int removed = removeP3TrackedByUid(ingredientList, values);

		int miss = values.size() - removed;
		if (miss > 0) {
			traceAdd("clear miss: " + miss);
		}
		return removed;
	}

	/**
	 * Builds a set of id-with-data keys from the tracked values, then removes through the iterator
	 * every list entry whose key is in the set. With duplicates in the list the count can exceed
	 * the number of tracked values. Values without a key are ignored, and if none has one nothing
	 * is removed.
	 */
	private static int removeP3TrackedByUid(List<?> ingredientList, List<Object> values) {
		Set<String> trackedUids = new HashSet<>();
		for (Object tracked : values) {
			String u = uidWithTagOfTyped(tracked);
			if (u != null) {
				trackedUids.add(u);
			}
		}
		if (trackedUids.isEmpty()) {
			return 0;
		}

		int removed = 0;
		for (Iterator<?> it = ingredientList.iterator(); it.hasNext(); ) {
			Object el = it.next();
			String u = uidWithTagOfTyped(el);
			if (u != null && trackedUids.contains(u)) {
				it.remove();
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Reads the P3 list's backing field, trying ingredientList before list; returns null with a
	 * trace line when neither exists or the value is not a List.
	 */
	private static List<?> p3IngredientList(Object list) throws ReflectiveOperationException {
		Class<?> clz = list.getClass();
		Field fIng = declaredFieldOrNull(clz, F_INGREDIENT_LIST, F_LIST_LEGACY);
		if (fIng == null) {
			traceAdd("clear P3: missing ingredientList/list");
			return null;
		}
		Object listRaw = fIng.get(list);
		if (!(listRaw instanceof List<?> ingredientList)) {
			traceAdd("clear P3: " + fIng.getName() + " not a List");
			return null;
		}
		return ingredientList;
	}

	/**
	 * Matches by item id alone and ignores data, so any variant already in the list counts as
	 * present.
	 */
	private static boolean p3ListContainsUid(List<?> ingList, String uid) {
		if (uid == null || ingList == null) {
			return false;
		}
		for (Object el : ingList) {
			if (uid.equals(uidOfTyped(el))) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns item ids in list order for the detected layout. Entries with no item id are dropped,
	 * so the result can be shorter than the list, and any failure gives an empty list.
	 */
	public List<String> currentOrder() {
		Detected d = detectProfile(null);
		if (d.profile == Profile.NONE || d.list == null) {
			return List.of();
		}
		try {
			List<?> elements;
			if (d.profile == Profile.P3) {
				if (mGetIngredientList == null) {
					return List.of();
				}
				elements = (List<?>) mGetIngredientList.invoke(d.list);
			} else {
				if (mGetElements == null) {
					return List.of();
				}
				elements = (List<?>) mGetElements.invoke(d.list);
			}
			if (elements == null) {
				return List.of();
			}
			List<String> out = new ArrayList<>();
			for (Object el : elements) {
				String id = ingredientIdFromElement(el);
				if (id != null) {
					out.add(id);
				}
			}
			return out != null ? out : List.of();
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge currentOrder", e);
			return List.of();
		}
	}

	private static Capability profileToCapability(Profile p) {
		return switch (p) {
			case P1, P2 -> Capability.FULL;
			case P3 -> Capability.APPEND_ONLY;
			case NONE -> Capability.NONE;
		};
	}

	/**
	 * Profile paired with the live list object it was found on; list is null exactly when profile
	 * is NONE.
	 */
	private record Detected(Profile profile, Object list) {
	}

	private static void rememberProfile(Profile profile) {
		lastProfileCode = profile == Profile.NONE ? "NONE" : profile.name();
	}

	/**
	 * Tries P1 first, when the runtime exposes getBookmarkManager returning a BookmarkList whose
	 * methods bind. Otherwise it reads the overlay's bookmarkList field and tries P2, then P3, by
	 * which add method the list offers. Any failure that escapes ends in NONE. The parameter is
	 * unused; the runtime comes from PackAiJeiPlugin.
	 */
	private Detected detectProfile(@SuppressWarnings("unused") IJeiRuntime ignored) {
		// Each detection starts a fresh trace, so trace() reflects only the latest call and what
		// followed it.
		LAST_TRACE.clear();
		traceAdd("detectProfile: start");
		Optional<IJeiRuntime> opt = PackAiJeiPlugin.runtime();
		traceAdd("runtime present: " + opt.isPresent());
		if (opt.isEmpty()) {
			rememberProfile(Profile.NONE);
			traceAdd("final profile: NONE");
			return new Detected(Profile.NONE, null);
		}
		IJeiRuntime runtime = opt.get();
		try {
			Method getBm = null;
			try {
				getBm = runtime.getClass().getMethod("getBookmarkManager");
				traceAdd("P1 getMethod getBookmarkManager: ok");
			} catch (NoSuchMethodException ignoredNs) {
				traceAdd("P1 getMethod getBookmarkManager: NoSuchMethodException");
			}
			if (getBm != null) {
				Object list;
				try {
					list = getBm.invoke(runtime);
					traceAdd("getBookmarkManager invoke: " + (list == null ? "null" : list.getClass().getName()));
				} catch (ReflectiveOperationException e) {
					traceAdd("getBookmarkManager invoke: " + e.getClass().getName());
					// Rethrown so the outer catch logs it and the method returns NONE without
					// trying the overlay path.
					throw e;
				}
				boolean bookmarkListCnMatch = list != null && BOOKMARK_LIST_CN.equals(list.getClass().getName());
				traceAdd("BOOKMARK_LIST_CN match: " + bookmarkListCnMatch);
				if (bookmarkListCnMatch) {
					boolean boundP1 = bindListApis(list, Profile.P1);
					traceAdd("bindListApis(P1): " + boundP1);
					if (boundP1) {
						Detected d = new Detected(Profile.P1, list);
						rememberProfile(d.profile);
						traceAdd("final profile: P1");
						return d;
					}
				}
			}

			Object overlay = runtime.getBookmarkOverlay();
			traceAdd("overlay null: " + (overlay == null));
			if (overlay == null) {
				rememberProfile(Profile.NONE);
				traceAdd("final profile: NONE");
				return new Detected(Profile.NONE, null);
			}
			traceAdd("overlay class: " + overlay.getClass().getName());

			// Without this field no later profile can be probed, so a miss is rethrown to end
			// detection with NONE.
			if (fBookmarkList == null) {
				try {
					fBookmarkList = overlay.getClass().getDeclaredField("bookmarkList");
					fBookmarkList.setAccessible(true);
					traceAdd("declaredField bookmarkList: found");
				} catch (NoSuchFieldException e) {
					traceAdd("declaredField bookmarkList: " + e.getClass().getName());
					throw e;
				}
			} else {
				traceAdd("declaredField bookmarkList: cached");
			}
			Object list;
			try {
				list = fBookmarkList.get(overlay);
				traceAdd("field.get bookmarkList: " + (list == null ? "null" : list.getClass().getName()));
			} catch (IllegalAccessException e) {
				traceAdd("field.get bookmarkList: " + e.getClass().getName());
				throw e;
			}
			if (list == null) {
				rememberProfile(Profile.NONE);
				traceAdd("final profile: NONE");
				return new Detected(Profile.NONE, null);
			}

			try {
				Class<?> iBookmark = Class.forName(I_BOOKMARK_CN);
				try {
					// Only checks that the method exists; the NoSuchMethodException rethrown here
					// is caught below, so detection falls through to P3.
					list.getClass().getMethod("addToListWithoutNotifying", iBookmark, boolean.class);
					traceAdd("P2 getMethod addToListWithoutNotifying: ok");
				} catch (NoSuchMethodException e) {
					traceAdd("P2 getMethod addToListWithoutNotifying: " + e.getClass().getName());
					throw e;
				}
				boolean boundP2 = bindListApis(list, Profile.P2);
				traceAdd("bindListApis(P2): " + boundP2);
				if (boundP2) {
					Detected d = new Detected(Profile.P2, list);
					rememberProfile(d.profile);
					traceAdd("final profile: P2");
					return d;
				}
			} catch (ClassNotFoundException e) {
				// A missing IBookmark class also falls through to the P3 probe.
				traceAdd("P2 Class.forName IBookmark: " + e.getClass().getName());
			} catch (NoSuchMethodException ignoredP2) {
				// continue
			}

			try {
				list.getClass().getMethod("addToList", ITypedIngredient.class, boolean.class);
				traceAdd("P3 getMethod addToList: ok");
				boolean boundP3 = bindListApis(list, Profile.P3);
				traceAdd("bindListApis(P3): " + boundP3);
				if (boundP3) {
					Detected d = new Detected(Profile.P3, list);
					rememberProfile(d.profile);
					traceAdd("final profile: P3");
					return d;
				}
			} catch (NoSuchMethodException e) {
				traceAdd("P3 getMethod addToList: " + e.getClass().getName());
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			traceAdd("detectProfile exception: " + e.getClass().getName());
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge profile detect", e);
		}
		rememberProfile(Profile.NONE);
		traceAdd("final profile: NONE");
		return new Detected(Profile.NONE, null);
	}

	/**
	 * Binds the methods a profile needs into instance fields and returns false if any required
	 * lookup fails. getTypedIngredient, getElement and IngredientBookmark.create are optional:
	 * their absence is tolerated, and they are looked up only while unbound.
	 */
	private boolean bindListApis(Object list, Profile profile) {
		try {
			Class<?> listClz = list.getClass();
			if (profile == Profile.P3) {
				mAddToList = listClz.getMethod("addToList", ITypedIngredient.class, boolean.class);
				mRemoveTyped = listClz.getMethod("remove", ITypedIngredient.class);
				mGetIngredientList = listClz.getMethod("getIngredientList");
				mNotify = listClz.getMethod("notifyListenersOfChange");

				if (mGetTypedIngredient == null) {
					try {
						Class<?> iElementClass = Class.forName(I_ELEMENT_CN);
						mGetTypedIngredient = iElementClass.getMethod("getTypedIngredient");
					} catch (ReflectiveOperationException | LinkageError e) {
						// getTypedIngredient is optional
					}
				}
				return true;
			}

			// P1 and P2 share this branch, since both take IBookmark parameters.
			if (iBookmarkClass == null) {
				iBookmarkClass = Class.forName(I_BOOKMARK_CN);
			}
			mAddWithoutNotify = listClz.getMethod("addToListWithoutNotifying", iBookmarkClass, boolean.class);
			mContains = listClz.getMethod("contains", iBookmarkClass);
			mRemoveBookmark = listClz.getMethod("remove", iBookmarkClass);
			mGetElements = listClz.getMethod("getElements");
			mNotify = listClz.getMethod("notifyListenersOfChange");

			if (mGetTypedIngredient == null) {
				try {
					Class<?> iElementClass = Class.forName(I_ELEMENT_CN);
					mGetTypedIngredient = iElementClass.getMethod("getTypedIngredient");
				} catch (ReflectiveOperationException | LinkageError e) {
					// ignore
				}
			}
			if (mGetElement == null) {
				try {
					mGetElement = iBookmarkClass.getMethod("getElement");
				} catch (NoSuchMethodException ignored) {
					// ignore
				}
			}

			if (mIngredientBookmarkCreate == null) {
				try {
					Class<?> ibClz = Class.forName(INGREDIENT_BOOKMARK_CN);
					mIngredientBookmarkCreate = ibClz.getMethod("create",
						ITypedIngredient.class, IIngredientManager.class);
				} catch (ClassNotFoundException e) {
					traceAdd("bindListApis: IngredientBookmark ClassNotFoundException (optional)");
					// optional; createBookmark retries the lookup
				} catch (NoSuchMethodException e) {
					traceAdd("bindListApis: IngredientBookmark.create NoSuchMethodException (optional)");
				}
			}
			return true;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge bindListApis", e);
			return false;
		}
	}

	/**
	 * Tries the runtime's createTypedIngredient first, then the ingredient manager's; either may
	 * return the ingredient directly or inside an Optional, which unwrapTyped handles. Returns
	 * null when both fail. While the runtime method is missing, its lookup repeats on every call.
	 */
	private ITypedIngredient<?> createTyped(IJeiRuntime rt, ItemStack stack) {
		try {
			if (mRuntimeCreateTyped == null) {
				try {
					mRuntimeCreateTyped = IJeiRuntime.class.getMethod("createTypedIngredient",
						IIngredientType.class, Object.class);
				} catch (NoSuchMethodException ignored) {
					mRuntimeCreateTyped = null;
				}
			}
			if (mRuntimeCreateTyped != null) {
				ITypedIngredient<?> typed = unwrapTyped(mRuntimeCreateTyped.invoke(rt, VanillaTypes.ITEM_STACK, stack));
				if (typed != null) {
					return typed;
				}
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge runtime createTypedIngredient", e);
		}

		try {
			IIngredientManager mgr = rt.getIngredientManager();
			if (mManagerCreateTyped == null) {
				mManagerCreateTyped = IIngredientManager.class.getMethod("createTypedIngredient",
					IIngredientType.class, Object.class);
			}
			return unwrapTyped(mManagerCreateTyped.invoke(mgr, VanillaTypes.ITEM_STACK, stack));
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge manager createTypedIngredient", e);
			return null;
		}
	}

	/**
	 * Accepts an ITypedIngredient or an Optional holding one; anything else, including null or an
	 * empty Optional, gives null.
	 */
	private static ITypedIngredient<?> unwrapTyped(Object raw) {
		if (raw instanceof ITypedIngredient<?> typed) {
			return typed;
		}
		if (raw instanceof Optional<?> opt && opt.isPresent() && opt.get() instanceof ITypedIngredient<?> typed) {
			return typed;
		}
		return null;
	}

	private Object createBookmark(ITypedIngredient<?> typed, IIngredientManager manager) {
		try {
			if (mIngredientBookmarkCreate == null) {
				Class<?> ibClz = Class.forName(INGREDIENT_BOOKMARK_CN);
				mIngredientBookmarkCreate = ibClz.getMethod("create",
					ITypedIngredient.class, IIngredientManager.class);
			}
			// create is invoked as a static method, with a null receiver.
			return mIngredientBookmarkCreate.invoke(null, typed, manager);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge IngredientBookmark.create", e);
			return null;
		}
	}

	/**
	 * Tries el itself as an ingredient holder first; if that yields no id, it unwraps el with
	 * getElement and tries the result.
	 */
	private String ingredientIdFromElement(Object el) {
		if (el == null) {
			return null;
		}
		try {
			String id = ingredientIdFromIngredientHost(el);
			if (id != null) {
				return id;
			}
			if (mGetElement == null) {
				return null;
			}
			Object element = mGetElement.invoke(el);
			if (element == null) {
				return null;
			}
			return ingredientIdFromIngredientHost(element);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge ingredientIdFromElement", e);
			return null;
		}
	}

	/**
	 * Reads the ItemStack from a typed ingredient, or from an element through getTypedIngredient;
	 * a non-item ingredient gives an empty Optional, so the fallback stack is tested like any
	 * other.
	 */
	private String ingredientIdFromIngredientHost(Object host) {
		if (host == null) {
			return null;
		}
		try {
			Object typed;
			if (host instanceof ITypedIngredient<?> ti) {
				typed = ti;
			} else {
				if (mGetTypedIngredient == null) {
					return null;
				}
				typed = mGetTypedIngredient.invoke(host);
			}
			if (!(typed instanceof ITypedIngredient<?> ing)) {
				return null;
			}
			Optional<ItemStack> opt = ing.getIngredient(VanillaTypes.ITEM_STACK);
			ItemStack stack = opt.orElse(ItemStack.f_41583_);
			if (stack == null || stack.m_41619_()) {
				return null;
			}
			return uid(stack);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PackAiMod.LOGGER.debug("[packai] JeiBookmarkBridge ingredientIdFromIngredientHost", e);
			return null;
		}
	}

	/**
	 * Registry key as text, or "unknown" when the item has no key; the stack's data is not
	 * included.
	 */
	public static String uid(ItemStack stack) {
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (id == null) {
			id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		}
		return id != null ? id.toString() : "unknown";
	}

	/** {@link #uidOfTyped} followed by the stack's data, as JEI tells bookmarks apart; null without a uid. */
	private static String uidWithTagOfTyped(Object typed) {
		String u = uidOfTyped(typed);
		if (u == null) {
			return null;
		}
		// The cast holds because uidOfTyped returns null for anything that is not an
		// ITypedIngredient. When m_41783_ returns null the mapped Optional is empty, and
		// concatenation writes the text null, giving for example "mod:item|null".
		return u + "|" + ((ITypedIngredient<?>) typed).getIngredient(VanillaTypes.ITEM_STACK)
				.map(ItemStack::m_41783_).orElse(null);
	}

	/**
	 * Item id without data for a typed item ingredient; null for other objects, for stacks failing
	 * the m_41619_ test, or when reading the ingredient throws.
	 */
	public static String uidOfTyped(Object typed) {
		if (typed instanceof ITypedIngredient<?> ing) {
			try {
				Optional<ItemStack> opt = ing.getIngredient(VanillaTypes.ITEM_STACK);
				ItemStack stack = opt.orElse(ItemStack.f_41583_);
				if (stack == null || stack.m_41619_()) {
					return null;
				}
				return uid(stack);
			} catch (RuntimeException ignored) {
				return null;
			}
		}
		return null;
	}
}
