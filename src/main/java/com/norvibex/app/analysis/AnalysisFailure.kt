package com.norvibex.app.analysis

/** An analysis failure of one kind: "key", "balance", "limit", "network" or "invalid". */
class AnalysisFailure(val kind: String) : Exception(kind)
