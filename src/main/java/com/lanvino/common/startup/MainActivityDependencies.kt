package com.lanvino.common.startup

import io.reactivex.subjects.BehaviorSubject

object MainActivityDependencies {
    /** 1 once the app's service runs, which MainActivity needs. */
    @JvmField
    val stepsObservable: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)
}
