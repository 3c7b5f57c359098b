# Stand-in written for this project: precision and recall at every rank of a scoring, and the
# area under the precision-recall curve.

# scores: higher means more likely positive; labels: 1 for a positive, 0 for a negative.
# Returns list(precision, recall), one value per rank, the best score first.
precision.at.all.recall.levels <- function(scores, labels) {
  l <- labels[order(scores, decreasing = TRUE)] == 1
  tp <- cumsum(l)
  list(precision = tp / seq_along(l), recall = tp / sum(l))
}

# z: a list of results of precision.at.all.recall.levels. Returns the area under each curve by the
# trapezoid rule over recall, starting at recall 0 with the first precision; the values are named
# 1, 2, ... after their place in z.
AUPRC <- function(z, comp.precision = TRUE) {
  res <- sapply(z, function(x) {
    r <- c(0, x$recall)
    p <- c(x$precision[1], x$precision)
    sum(diff(r) * (p[-1] + p[-length(p)]) / 2)
  })
  names(res) <- seq_along(z)
  res
}
