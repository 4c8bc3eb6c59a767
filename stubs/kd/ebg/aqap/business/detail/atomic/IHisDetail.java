// Host platform stand-in.
package kd.ebg.aqap.business.detail.atomic;

public interface IHisDetail {
}
