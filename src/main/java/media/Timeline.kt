package media

/** Periods by uid, each with its duration in microseconds. */
open class Timeline(val periods: Map<Any, Long> = emptyMap()) {
    fun isEmpty() = periods.isEmpty()

    fun getPeriodByUid(uid: Any, period: Period): Period {
        period.durationUs = periods.getValue(uid)
        return period
    }

    class Period {
        var durationUs = 0L
    }
}
