/*
 * Computes the area of a polygon of latitude/longitude points with the shoelace sum, then scales
 * square degrees to square meters. Fewer than three points, or any exception, gives 0.
 */
package com.bridevia.classes;

import java.util.List;

public class Area {
    String tag="Area";

    //计算面积
    public double computeArea(List<Point> pointList){
        double area = 0;
        try
        {
            int size=pointList.size();
            if(size<3)
            {
                return 0;
            }

            area = pointList.get(0).lat * (pointList.get(size - 1).lng - pointList.get(1).lng);
            for (int i = 1; i < size; i++) {
                // (i+1)%size wraps the last point back to point 0, just as the first term wraps
                // point 0 to the last; abs makes the winding direction irrelevant.
                area += pointList.get(i).lat * (pointList.get(i - 1).lng- pointList.get((i + 1) % size).lng);
            }
            area=Math.abs(area/2);
            //经纬度平方换算为平方米
            area=area*9.101160000085981E09;
        }
        catch(Exception ex)
        {
            Logs.add(tag,ex);
            return 0;
        }

        return area;
    }

    public static class Point
    {
        public double lat=0.0;
        public double lng=0.0;
    }
}
