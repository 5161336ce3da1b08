/*
 * Builds a bar chart with one bar per hour that holds events of the CID. It reads the model's
 * events only when it is built, so later events do not change it.
 */
package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Cid;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

/**
 * The events of a CID counted per hour, oldest hour first.
 */
public class UptimeChart extends BarChart<String, Number> {

    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("dd MMM, HH:00");

    public UptimeChart(Cid cid) {
        super(new CategoryAxis(), new NumberAxis());
        setLegendVisible(false);
        // Sorting before grouping into a LinkedHashMap keeps the hours in date order. For example,
        // events at 09:10, 09:50 and 11:05 give a bar of 2 for 09:00 and a bar of 1 for 11:00,
        // with no bar for 10:00.
        Map<String, Long> perHour = Model.getInstance().events().stream()
                .filter(e -> e.getCid().equals(cid.getConsumerKey()))
                .sorted()
                .collect(Collectors.groupingBy(e -> Constants.formatEpochMilli(e.getDate(), HOUR), LinkedHashMap::new, Collectors.counting()));
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        perHour.forEach((hour, count) -> series.getData().add(new XYChart.Data<>(hour, count)));
        getData().add(series);
    }
}
