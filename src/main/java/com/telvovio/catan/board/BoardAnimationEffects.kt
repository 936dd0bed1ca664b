/*
 * Groups board animations for one update; list fields allow many entries, while robber move, chit
 * pop and road trace allow one or none.
 */
package com.telvovio.catan.board

data class BoardAnimationEffects(
    val roadBuilds: List<RoadBuildAnim> = emptyList(),
    val buildingPops: List<BuildingPopAnim> = emptyList(),
    val robberMove: RobberMoveAnim? = null,
    val hexRipples: List<HexRippleAnim> = emptyList(),
    val particleBursts: List<ParticleBurstAnim> = emptyList(),
    val chitPop: NumberChitPopAnim? = null,
    val longestRoadTrace: LongestRoadTraceAnim? = null
)
