package entries

/** The element type of PcmSampleBuffer's second constructor; nothing reads it. */
class Entry
