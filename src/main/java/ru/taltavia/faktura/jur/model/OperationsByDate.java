/*
 * Static helpers that turn a flat list of operations into an adapter list, where a null entry
 * before an operation marks the start of a new day. The same helpers answer position questions on
 * that list: whether an entry is a separator, the date a separator belongs to, and whether an
 * operation begins or ends its day's block.
 */
package ru.taltavia.faktura.jur.model;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.jur.utils.TimeUtils;

public class OperationsByDate {

    public static <T extends AdapterOperation> ArrayList<T> addAll(
            @Nullable ArrayList<T> optimizedList,
            @Nullable ArrayList<T> sourceList,
            @Nullable String lastDate) {
        // Returns null for a null or empty source, even if an existing optimizedList was passed
        // in.
        if (sourceList == null || sourceList.isEmpty()) return null;

        if (optimizedList == null) {
            // Twice the source size covers the case where every operation falls on its own day and
            // needs a separator.
            optimizedList = new ArrayList<>(sourceList.size() * 2);
        }

        for (T op : sourceList) {
            addOperation(optimizedList, op, lastDate);
        }
        return optimizedList;
    }

    public static <T extends AdapterOperation> void addOperation(
            @Nullable List<T> list,
            @Nullable T operation,
            @Nullable String previousDate) {
        // Null operations are skipped, so a null in the list is always a separator.
        if (operation == null) return;

        if (list == null) {
            list = new ArrayList<>();
        }

        // The last entry of a non-empty list is always an operation, because each call ends by
        // adding one; previousDate therefore only matters when the list is empty.
        if (list.size() != 0) {
            previousDate = list.get(list.size() - 1).getDate();
        }

        // Добавляем разделитель перед первой операцией нового дня
        if (previousDate == null
                || !TimeUtils.isSameDay(previousDate, operation.getDate())) {
            // For example, with an empty list, previousDate on day A and an operation on day B,
            // the list becomes [null, op]; an operation on day A gives just [op].
            list.add(null);
        }
        list.add(operation);
    }

    public static <T extends AdapterOperation> boolean isOperation(
            List<T> list,
            int position) {
        return list.get(position) != null;
    }

    public static <T extends AdapterOperation> String getDate(
            List<T> list,
            int position) {
        // Expects a separator position; its date is taken from the operation that follows it.
        return list.get(position + 1).getDate();
    }

    public static TurnoverTotal getTotalsByDate(
            TurnoverTotalsList totalsList,
            String date) {
        return totalsList != null ? totalsList.get(date) : null;
    }

    public static <T extends AdapterOperation> AdapterOperation getOperation(
            List<T> list,
            int position) {
        return list.get(position);
    }

    public static <T extends AdapterOperation> boolean isLastInBlockOperation(
            List<T> list,
            int position) {
        // The last position, or an operation followed by a separator, ends a day's block.
        return position >= list.size() - 1
                || list.get(position + 1) == null;
    }

    public static <T extends AdapterOperation> boolean isFirstInBlockOperation(
            List<T> list,
            int position) {
        // Positions 0 and 1 count as first, since the list usually opens with a separator at 0.
        return position <= 1
                || list.get(position - 1) == null;
    }

    public static int size(List<AdapterOperation> list) {
        return list == null ? 0 : list.size();
    }

    public static boolean isEmpty(List<AdapterOperation> list) {
        return list == null || list.isEmpty();
    }
}
